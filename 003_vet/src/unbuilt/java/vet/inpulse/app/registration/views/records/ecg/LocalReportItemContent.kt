/*
 * Composable item renderer for a lazy list of local ECG reports: given an index, it reads that
 * EcgReportItem, looks up its download progress and PDF export state by reportId, and draws an
 * EcgLocalReportItemView. The responsible name and the two busy flags are shared by every row. The
 * three callbacks are wrapped per row so each receives that row's report without the view knowing
 * about it.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.utils.PdfExportState
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem

/**
 * All data arrives through the constructor as read-only values, so changed lists, maps or flags
 * reach the rows only through a new instance.
 */
@Suppress("ParamsComparedByRef")
class LocalReportItemContent (private val items: List<EcgReportItem>, private val downloadsProgresses: Map<String, SyncDownloadProgress>, private val pdfExportStates: Map<String, PdfExportState>, private val responsible: String, private val isDownloadingRecordData: Boolean, private val isSelectingPdfPath: Boolean, private val onOpenAnalysisRequest: (EcgReportItem) -> Unit, private val onGenerateEcgLocalReportRequest: (EcgReportItem) -> Unit, private val onDeleteAnalysisRequest: (EcgReportItem) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws when index falls outside items, so the list's item count must match items.size.
        val localReport = items[index]
        val reportDate = localReport.reportDate
        val comments = localReport.comments
        val conclusion = localReport.conclusion
        val reportId = localReport.reportId
        // Both lookups return null when the report has no entry under its reportId, and the view
        // receives that null as is.
        val progress = downloadsProgresses[reportId]
        val pdfState = pdfExportStates[reportId]

        // Each wrapper is remembered on the outer callback and the report, so recomposition reuses
        // the same closure until either changes; a different report at this index builds a new
        // one.
        val onOpenReport: () -> Unit = remember(onOpenAnalysisRequest, localReport) {
            { onOpenAnalysisRequest(localReport) }
        }

        val onGenerateLocalReport: () -> Unit = remember(onGenerateEcgLocalReportRequest, localReport) {
            { onGenerateEcgLocalReportRequest(localReport) }
        }

        val onDeleteReport: () -> Unit = remember(onDeleteAnalysisRequest, localReport) {
            { onDeleteAnalysisRequest(localReport) }
        }

        EcgLocalReportItemView(
            modifier = Modifier.fillMaxWidth(),
            date = reportDate,
            responsible = responsible,
            comment = comments,
            diagnostic = conclusion,
            downloadingRecordData = isDownloadingRecordData,
            downloadProgress = progress,
            isSelectingPath = isSelectingPdfPath,
            pdfExportState = pdfState,
            onOpenAnalysisRequest = onOpenReport,
            onGenerateEcgLocalReportRequest = onGenerateLocalReport,
            onDeleteAnalysisRequest = onDeleteReport,
        )
    }
}
