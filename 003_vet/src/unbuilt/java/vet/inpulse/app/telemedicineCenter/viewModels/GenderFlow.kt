/*
 * Exposes the patient gender of each report request as a flow via GenderFlowCollector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.Gender

class GenderFlow(
    private val flow: Flow<IncloudTelemedicineReportRequestDTO?>
) : Flow<Gender?> {
    override suspend fun collect(collector: FlowCollector<Gender?>) {
        // Each upstream value is mapped and emitted inline, so a suspended downstream also
        // suspends the upstream.
        flow.collect(GenderFlowCollector(collector))
    }
}
