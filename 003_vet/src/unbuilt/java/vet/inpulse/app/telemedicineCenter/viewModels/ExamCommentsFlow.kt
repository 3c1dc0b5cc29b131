/*
 * Turns a flow of nullable report requests into a flow of nullable strings, leaving the mapping of
 * each item to ExamCommentsFlowCollector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ExamCommentsFlow (
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>
): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(
            ExamCommentsFlowCollector(collector)
        )
    }
}
