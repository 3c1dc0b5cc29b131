package vet.inpulse.app.analysis.ecg.views.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfPageListView
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfViewerView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState

/**
 * A view of the PDF analysis
 *
 * @param modifier The modifier of the view
 * @param reportPdfFiles The list of the PDF files
 * @param selectedReportPdfFile The selected PDF file
 * @param onTryAgainRequest The callback to handle the try again request
 * @param onPdfItemSelected The callback to handle the selection of a PDF item
 */
@Composable
fun PdfAnalysisView(
    modifier: Modifier = Modifier,
    reportPdfFiles: List<EcgReportPageViewState>,
    selectedReportPdfFile: EcgReportPageViewState?,
    onTryAgainRequest: (Int) -> Unit,
    onPdfItemSelected: (Int) -> Unit,
    onPdfFileDeleteRequest: (Int) -> Unit,
    onPdfFilePageChanged: (pdfFilePage: Int, newPage: Int) -> Unit
) {
    // Page list and viewer sit side by side, both aligned to the top.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // requiredWidthIn ignores the Row's incoming constraints, so the list keeps 280 to 320 dp
        // even when less width is offered. It receives only the selected page number, null when
        // nothing is selected.
        AnalysisPdfPageListView(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .requiredWidthIn(min = 280.dp, max = 320.dp),
            reportPdfFiles = reportPdfFiles,
            selectedPdfFilePage = selectedReportPdfFile?.page,
            onPdfItemSelected = onPdfItemSelected,
            onPdfFileDeleteRequest = onPdfFileDeleteRequest,
            onPdfFilePageChanged = onPdfFilePageChanged
        )
        // The weighted viewer is measured after the list and takes all remaining width. It
        // receives null when no file is selected.
        AnalysisPdfViewerView(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxHeight()
                .weight(1f),
            reportPdfFile = selectedReportPdfFile,
            onTryAgainRequest = onTryAgainRequest
        )
    }
}
