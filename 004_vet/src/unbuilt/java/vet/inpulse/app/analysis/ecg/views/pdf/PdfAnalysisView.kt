/*
 * Lays out an ECG report PDF screen as a row, with a page list on the left and a viewer of the
 * selected page filling the remaining width. The list's callbacks pass straight through, while the
 * viewer gets a retry action bound to the current selection.
 */
package vet.inpulse.app.analysis.ecg.views.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfViewerView
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfPageListView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

@Composable
fun PdfAnalysisView(
    modifier: Modifier = Modifier,
    pages: List<EcgReportState.PageAsImage>,
    selectedPageIndex: Int?,
    onTryAgainRequest: (Int?) -> Unit,
    onPdfItemSelected: (Int?) -> Unit,
    onPdfFileDeleteRequest: (Int?) -> Unit,
    onPdfFilePageChanged: (Int?, Int?) -> Unit,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // requiredWidthIn holds the list between 280 and 320 dp even if the row offers less.
        AnalysisPdfPageListView(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .requiredWidthIn(min = 280.dp, max = 320.dp),
            pages = pages,
            selectedPageIndex = selectedPageIndex,
            onPdfItemSelected = onPdfItemSelected,
            onPdfFileDeleteRequest = onPdfFileDeleteRequest,
            onPdfFilePageChanged = onPdfFilePageChanged,
        )
        // A null selection falls back to the first page. An out-of-range index or an empty list
        // yields null, so 5 with three pages shows nothing.
        val pageSelected = pages.getOrNull(selectedPageIndex ?: 0)
        val onTryAgainRequested: () -> Unit = remember(selectedPageIndex, onTryAgainRequest) {
            // Retry does nothing when the selection is null, even though page 0 is then shown by
            // fallback.
            return@remember { if (selectedPageIndex != null) onTryAgainRequest(selectedPageIndex) }
        }
        // weight(1f) gives the viewer all width the list leaves over.
        AnalysisPdfViewerView(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxHeight()
                .weight(1f),
            pageSelected = pageSelected,
            onTryAgainRequested = onTryAgainRequested,
        )
    }
}
