/*
 * Collects each emitted list of report requests and picks the first whose id matches. When one is
 * found, it downloads that request's analysis through the service and logs an Error result. It
 * then emits the match, or null, downstream.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

class ObservedReportRequestCollector<T>(
    private val downstream: FlowCollector<Any?>,
    private val service: IncloudTelemedicineService,
    private val id: Uuid
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {

        val value = value as List<IncloudTelemedicineReportRequestDTO>


        val found = value.firstOrNull { it.id == id }
        if (found != null) {
            service.logger.d { "found requested reportRequest: $found" }
            with(service) {
                val result = downloadAnalysis(id, found.analysisUrl)
                if (result is SyncDownloadProgress.Error) {
                    service.logger.d { "Error downloading Analysis for reportRequest $id" }
                }
            }
        }
        // Emits even when nothing matched or the analysis download failed, so downstream sees one
        // value per upstream list.
        downstream.emit(found)
    }
}
