/*
 * Draws one row of a lazy list of locally stored ECG reports. The class is built once with the
 * whole report list, lookup maps keyed by report id, and flags and callbacks shared by all rows,
 * then invoked once per row from a LazyItemScope. Each call picks the report at the given index,
 * looks up its download progress and PDF export state, and passes these with the report's fields
 * to EcgLocalReportItemView, binding each callback to that report.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem

class EcgLocalReportItemContent(
    private val items: List<EcgReportItem>,
    private val downloadsProgresses: Map<String, SyncDownloadProgress>,
    private val pdfExportState: Map<String, ButtonState>,
    private val responsible: String,
    private val isDownloadingRecordData: Boolean,
    private val isSelectingPdfPath: Boolean,
    private val onOpenAnalysisRequest: (EcgReportItem) -> Unit,
    private val onGenerateEcgLocalReportRequest: (EcgReportItem) -> Unit,
    private val onDeleteAnalysisRequest: (EcgReportItem) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        itemIndex: Int
    ) = with(lazyItemScope) {
        // The index must be within items, so the list must supply items.size as its count, or this
        // throws.
        val localReport = items[itemIndex]

        // A report with no entry in either map gets null, which is passed on unchanged to the
        // view.
        val required = downloadsProgresses[localReport.reportId]
        val pdfState = pdfExportState[localReport.reportId]
        // Each bound lambda is remembered with the callback and the report as keys, so it is
        // rebuilt only when one of them changes.
        EcgLocalReportItemView(
            modifier = Modifier.fillMaxWidth(),
            reportDate = localReport.reportDate,
            user = responsible,
            reportComments = localReport.comments,
            conclusion = localReport.conclusion,
            isDownloadingRecordData = isDownloadingRecordData,
            downloadProgress = required,
            isSelectingPdfPath = isSelectingPdfPath,
            pdfExportState = pdfState,
            onDownloadLocalAnalysisDataButtonClick =  remember(onOpenAnalysisRequest, localReport) {
                { onOpenAnalysisRequest(localReport) }
            },
            onGenerateEcgLocalReportRequest = remember(onGenerateEcgLocalReportRequest, localReport) {
                { onGenerateEcgLocalReportRequest(localReport) }
            },
            onDeleteLocalReportRequest = remember(onDeleteAnalysisRequest, localReport) {
                { onDeleteAnalysisRequest(localReport) }
            }
        )
    }
}
