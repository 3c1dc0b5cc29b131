/*
 * Exposes the patient birthdate of each report request as a flow of Long values, delegating the
 * per-value mapping to BirthdateFlowCollector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class BirthdateFlow(
    private val flow: Flow<IncloudTelemedicineReportRequestDTO?>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(BirthdateFlowCollector(collector))
    }
}
