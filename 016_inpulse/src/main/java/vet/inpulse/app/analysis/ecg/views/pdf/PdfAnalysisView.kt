/*
 * Shows an ECG report's PDF pages as a page list beside a viewer that fills the remaining width.
 * Both children read the same pages list and selected index. Selection, deletion, reordering and
 * retry events go straight up through the callbacks, so the caller owns all state and must
 * recompose with updated values.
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
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfPageListView
import vet.inpulse.app.analysis.ecg.views.pdf.components.AnalysisPdfViewerView
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState

@Composable
fun PdfAnalysisView(
    modifier: Modifier = Modifier,
    pages: List<EcgReportPageImageState>,
    selectedPageIndex: Int?,
    onTryAgainRequest: (index: Int) -> Unit,
    onPdfItemSelected: (index: Int) -> Unit,
    onPdfFileDeleteRequest: (index: Int) -> Unit,
    onMovePdfPageRequest: (from: Int, to: Int) -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // requiredWidthIn holds the list between 280 and 320 dp even if the parent offers other
        // widths, and weight(1f) gives the viewer what is left.
        AnalysisPdfPageListView(
            modifier = Modifier
                .padding(vertical = 4.dp, horizontal = 8.dp)
                .requiredWidthIn(min = 280.dp, max = 320.dp),
            pages = pages,
            selectedPageIndex = selectedPageIndex,
            onPdfItemSelected = onPdfItemSelected,
            onPdfFileDeleteRequest = onPdfFileDeleteRequest,
            onMovePdfPageRequest = onMovePdfPageRequest,
        )
        // With no selection the viewer shows page 0. getOrNull yields null for an empty list or
        // for an index past the end, such as index 3 of three pages. The retry lambda is
        // remembered per index and callback, so the viewer gets a stable instance across
        // recompositions.
        AnalysisPdfViewerView(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxHeight()
                .weight(1f),
            page = pages.getOrNull(selectedPageIndex ?: 0),
            onTryAgainRequest = remember(selectedPageIndex, onTryAgainRequest) {
                {
                    // Retry fires only for an explicit selection, so the page 0 shown when the
                    // index is null sends no retry.
                    if (selectedPageIndex != null) {
                        onTryAgainRequest(selectedPageIndex)
                    }
                }
            }
        )
    }
}
