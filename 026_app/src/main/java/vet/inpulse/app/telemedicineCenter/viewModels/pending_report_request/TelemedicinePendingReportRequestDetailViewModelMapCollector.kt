/*
 * Turns each incoming report request into its urgent flag for the downstream collector, so a
 * missing request or a null flag yields false.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class TelemedicinePendingReportRequestDetailViewModelMapCollector<T> constructor(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val request = value as IncloudTelemedicineReportRequestDTO?
        return downstream.emit(request?.urgent ?: false)
    }
}
