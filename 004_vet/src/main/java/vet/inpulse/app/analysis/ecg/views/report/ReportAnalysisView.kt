/*
 * Lays out the ECG report screen as two panels: one for choosing analyses and their parameters,
 * and one for editing the report's parameters, comments, conclusion and laudist.
 * ReportAnalysisView measures its own width; at 750 dp or less it shows a tab row and one panel at
 * a time, and above that it shows both panels side by side. Both layouts build the panels through
 * the same local composables, which pass on the caller's state and callbacks unchanged. Only the
 * chosen tab and the measured width are held here; all report data stays with the caller and
 * changes only through the callbacks.
 */
package vet.inpulse.app.analysis.ecg.views.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.sign
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.parameters_text
import zalnenex.app.generated.resources.report
import vet.inpulse.app.analysis.ecg.views.report.components.AnalysisParametersLeftPanelView
import vet.inpulse.app.analysis.ecg.views.report.components.AnalysisParametersRightPanelView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

@Composable
fun ReportAnalysisView(
    modifier: Modifier = Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: List<EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    selectedAnalysisParameters: List<EcgReportParameter>,
    matchPhrases: List<PhraseBankItem.V2>? = emptyList(),
    cardiologistName: String?,
    shouldShowLaudist: Boolean,
    laudistError: ErrorMessage?,
    onSelectAnalysisRequest: (Int) -> Unit,
    onSelectParameterRequest: (EcgReportParameter) -> Unit,
    onSelectAllSuggestedParametersRequest: () -> Unit,
    onAddAllOtherParametersRequest: () -> Unit,
    onOpenSelectFavoritesDialogRequest: () -> Unit,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onParameterChanged: (Int, EcgReportParameter) -> Unit,
    onRemoveParameterRequest: (Int) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onOpenPhraseBankRequest: (PhraseLabel) -> Unit,
    onDetachPhraseBankTextField: (PhraseLabel) -> Unit,
    goToParallelViewRequest: () -> Unit,
) {

    // Local composable that captures this call's parameters, so each recomposition passes the
    // current values to the left panel in both the tabbed and the side-by-side layout.
    @Composable
    fun getAnalysisParametersLeftPanelView(
        modifier: Modifier,
    ) = AnalysisParametersLeftPanelView(
        modifier = modifier,
        analysesNumbers = analysesNumbers,
        selectedAnalysis = selectedAnalysis,
        selectedAnalysisParameters = selectedAnalysisParameters,
        onSelectAnalysisRequest = onSelectAnalysisRequest,
        onSelectParameterRequest = onSelectParameterRequest,
        onSelectAllSuggestedParametersRequest = onSelectAllSuggestedParametersRequest,
        onAddAllOtherParametersRequest = onAddAllOtherParametersRequest,
        onOpenSelectFavoritesDialogRequest = onOpenSelectFavoritesDialogRequest,
        goToParallelViewRequest = goToParallelViewRequest,
    )

    // onAddCustomParameterRequest is wired to onSelectParameterRequest, so adding a custom
    // parameter in this panel reaches the caller through the same callback as selecting one in the
    // left panel.
    @Composable
    fun getAnalysisParametersRightPanelView(
        modifier: Modifier,
    ) = AnalysisParametersRightPanelView(
        modifier = modifier,
        comments = comments,
        conclusion = conclusion,
        selectedParameters = selectedParameters,
        suggestedParametersToAnimate = suggestedParametersToAnimate,
        matchPhrases = matchPhrases,
        laudistName = cardiologistName,
        shouldShowLaudist = shouldShowLaudist,
        laudistError = laudistError,
        onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
        onClearLaudistRequest = onClearLaudistRequest,
        onCommentsChanged = onCommentsChanged,
        onConclusionChanged = onConclusionChanged,
        onParameterChanged = onParameterChanged,
        onAddCustomParameterRequest = onSelectParameterRequest,
        onRemoveParameterRequest = onRemoveParameterRequest,
        onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
        onOpenPhraseBankRequest = onOpenPhraseBankRequest,
        onDetachPhraseBankTextField = onDetachPhraseBankTextField,
    )

    // Index 1 is the report tab, so a narrow layout opens on the report rather than on the
    // parameter picker.
    var selectedTabIndex by remember { mutableIntStateOf(1) }
    // Starts wide so the first composition lays out both panels; BoxWithConstraints below then
    // writes the real width, and showTabs is recomputed from it.
    var viewWidth by remember { mutableStateOf(1920f.dp) }
    // Narrow layouts switch to a tabbed view
    val showTabs by remember(viewWidth) { derivedStateOf { viewWidth <= 750.dp } }
    // Can be true only in the narrow layout, so in the wide layout tab clicks never change the
    // AnimatedContent target and cause no slide.
    val showFirstTab by remember(selectedTabIndex, showTabs) { derivedStateOf { selectedTabIndex == 0 && showTabs } }

    // Each time the layout turns narrow, the tab resets to the report; because the effect runs
    // after composition, the previously chosen tab can show for one frame first.
    LaunchedEffect(showTabs) {
        if (showTabs)
            selectedTabIndex = 1
    }
    BoxWithConstraints {
        // Writing maxWidth into state during composition lets showTabs flip as the width crosses
        // 750 dp, for example on rotation or window resize.
        viewWidth = maxWidth
        Column(modifier = modifier) {
            AnimatedVisibility(visible = showTabs) {
                TabIndicatorContent(
                    selectedTabIndex,
                    onTabSelected = { selectedTabIndex = it },
                )
            }
            // weight(1f) lets the panel area take all the height left below the tab row, whether
            // or not the tab row is visible.
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // sign is -1 for tab 0 and +1 for tab 1: choosing tab 0 slides the new panel in
                // from the left and the old one out to the right; choosing tab 1 does the reverse,
                // matching the tab order.
                AnimatedContent(
                    targetState = showFirstTab,
                    transitionSpec = {
                        val sign = sign(selectedTabIndex - 0.5f)
                        (slideInHorizontally(initialOffsetX = { (it * sign).toInt() }) togetherWith
                                slideOutHorizontally(targetOffsetX = { (-it * sign).toInt() }))
                    },
                ) { showFirst ->
                    if (showTabs) {
                        // Uses the lambda's showFirst rather than showFirstTab, so the outgoing
                        // content keeps showing its own panel while it slides out.
                        if (showFirst) {
                            getAnalysisParametersLeftPanelView(Modifier.fillMaxWidth())
                        } else {
                            getAnalysisParametersRightPanelView(Modifier.fillMaxWidth())
                        }
                    } else {
                        // Equal weights give each panel half of the available width.
                        Row {
                            getAnalysisParametersLeftPanelView(Modifier.weight(1f))
                            getAnalysisParametersRightPanelView(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The tabs of the narrow layout: the analysis parameters (index 0) and the report (index 1).
 */
@Composable
private fun TabIndicatorContent(
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit,
) {
    TabRow(selectedTabIndex = selectedTabIndex) {
        // Index 0 is the value ReportAnalysisView checks to show the left (parameters) panel.
        Tab(
            selected = selectedTabIndex == 0,
            onClick = { onTabSelected(0) },
            text = { Text(stringResource(Res.string.parameters_text)) },
        )
        // Index 1 matches the report tab that ReportAnalysisView selects by default and on
        // switching to the narrow layout.
        Tab(
            selected = selectedTabIndex == 1,
            onClick = { onTabSelected(1) },
            text = { Text(stringResource(Res.string.report)) },
        )
    }
}
