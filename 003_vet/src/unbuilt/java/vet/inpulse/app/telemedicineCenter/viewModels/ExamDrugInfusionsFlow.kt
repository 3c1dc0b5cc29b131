/*
 * Turns a flow of nullable report requests into nullable strings through
 * ExamDrugInfusionsFlowCollector; nothing runs until collect is called.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ExamDrugInfusionsFlow (
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(
            ExamDrugInfusionsFlowCollector(collector)
        )
    }
}
