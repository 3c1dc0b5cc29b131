/*
 * Shows the left-hand panel for choosing an analysis and its report parameters, unless the caller
 * asks to hide it. Every list and callback is handed to getAnalysisParametersLeftPanelView
 * unchanged. This layer adds only a 310 dp width, full height and 8 dp padding, so all selection
 * state stays with the caller.
 */
package vet.inpulse.app.analysis.ecg.views.report

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.EcgReportParameter

@Composable
fun AnimatedContentScope.reportAnalysisContent(
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    selectedAnalysisParameters: List<EcgReportParameter>,
    onSelectAnalysisRequest: (Int) -> Unit,
    onSelectParameterRequest: (EcgReportParameter) -> Unit,
    onSelectAllSuggestedParametersRequest: () -> Unit,
    onAddAllOtherParametersRequest: () -> Unit,
    onOpenSelectFavoritesDialogRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit,

    hide: Boolean,
) {
    // Returning early emits nothing, so the panel leaves the composition rather than just turning
    // invisible, and state remembered inside it is dropped.
    if (hide) return
    // selectedAnalysis may be null; the called view decides how that is shown.
    vet.inpulse.app.analysis.ecg.views.report.getAnalysisParametersLeftPanelView(
        analysesNumbers = analysesNumbers,
        selectedAnalysis = selectedAnalysis,
        selectedAnalysisParameters = selectedAnalysisParameters,
        onSelectAnalysisRequest = onSelectAnalysisRequest,
        onSelectParameterRequest = onSelectParameterRequest,
        onSelectAllSuggestedParametersRequest = onSelectAllSuggestedParametersRequest,
        onAddAllOtherParametersRequest = onAddAllOtherParametersRequest,
        onOpenSelectFavoritesDialogRequest = onOpenSelectFavoritesDialogRequest,
        goToParallelViewRequest = goToParallelViewRequest,
        modifier = Modifier.width(310.dp).fillMaxHeight().padding(8.dp),
    )
}
