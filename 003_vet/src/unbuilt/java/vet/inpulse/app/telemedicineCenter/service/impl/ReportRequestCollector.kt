/*
 * For each upstream list of report requests, this picks the request with the wanted id and
 * downloads its analysis when a URL is present. It logs a download error, then forwards the match,
 * or null, downstream.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class ReportRequestCollector(
    private val downstream: FlowCollector<IncloudTelemedicineReportRequestDTO?>,
    private val id: Uuid,
    private val service: IncloudTelemedicineService
): FlowCollector<List<IncloudTelemedicineReportRequestDTO>> {
    override suspend fun emit(value: List<IncloudTelemedicineReportRequestDTO>) {
        // With duplicate ids, only the first match is used; an empty list or no match gives null.
        val report = value.firstOrNull { it.id == id }
        service.logger.d(ReportRequestFoundMessage(report))
        // The download finishes before the emit below, so downstream sees the report only after
        // the attempt. A null URL skips the download.
        report?.takeUnless { it.analysisUrl == null }?.let { report ->
            val result = service.downloadAnalysis(id, report.analysisUrl!!)
            if (result is SyncDownloadProgress.Error) {
                service.logger.d(DownloadFailedMessage(id, result))
            }
        }
        // Emits even when report is null, on every upstream list.
        downstream.emit(report)
    }
}
