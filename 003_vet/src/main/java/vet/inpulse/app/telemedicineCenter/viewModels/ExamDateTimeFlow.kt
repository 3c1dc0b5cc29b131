/*
 * Turns a flow of nullable report requests into a flow of nullable Long values, with one emission
 * for each upstream item.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ExamDateTimeFlow (
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>
): Flow<Long?> {
    /**
     * Each call to collect starts a new collection of the upstream flow.
     */
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(
            ExamDateTimeFlowCollector(collector)
        )
    }
}
