/*
 * Exposes the upstream stream of report requests as patient names, with
 * EcgRecordPatientNameCollector doing the mapping on each collection.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class PatientNameFlow(
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EcgRecordPatientNameCollector(collector))
    }
}
