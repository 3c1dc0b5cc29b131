/*
 * Lays out the ECG report editing screen in one of two ways: two panels side by side, or a two-tab
 * view on narrow widths. Every piece of data and each callback is passed unchanged to the left and
 * right panel views. ReportAnalysisView measures its width with BoxWithConstraints, derives
 * tabMode from that width, and keeps the selected tab as local state. No other state lives here,
 * and every edit leaves through the callbacks. The left panel handles choosing an analysis and
 * picking parameters, while the right panel receives comments, conclusion, selected parameters,
 * phrases and laudist data.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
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
import vet.inpulse.app.analysis.ecg.views.report.components.AnalysisParametersLeftPanelView
import vet.inpulse.app.analysis.ecg.views.report.components.AnalysisParametersRightPanelView
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Holds no report data of its own, only the tab selection and the measured width. Callers own all
 * values and must apply the changes reported through the callbacks, because the view only shows
 * what it is given. matchPhrases defaults to an empty list but may also be null, and a null is
 * passed straight to the right panel.
 */
@Composable
fun ReportAnalysisView(
    modifier: Modifier = Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: Map<Int, EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    selectedAnalysisParameters: List<EcgReportParameter>,
    matchPhrases: List<PhraseBankItem>? = emptyList(),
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
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onOpenFixedWindow: () -> Unit,
    goToParallelViewRequest: () -> Unit,
) {
    // Index 0 is the tab that shows the left panel alone, and index 1 shows the right panel.
    // Starting at 1 means a narrow screen first shows the right panel.
    var selectedTabIndex by remember { mutableIntStateOf(1) }

    // Starts at a wide value, so any composition before the box reports its real width lays out in
    // two-panel mode. It is then overwritten with the measured maximum width. tabMode turns on at
    // 770 dp or less, so 770 dp gives tabs and 771 dp gives two panels.
    var viewWidth by remember { mutableStateOf(1920.dp) }

    // Narrow layouts switch to a tabbed view
    val tabMode by remember(viewWidth) { derivedStateOf { viewWidth <= 770.dp } }

    // True only when tab 0 is chosen and tab mode is on. In wide mode it stays false even if
    // selectedTabIndex was left at 0, so the two-panel branch is always shown there.
    val showFirstTab by remember(selectedTabIndex, tabMode) {
        derivedStateOf { selectedTabIndex == 0 && tabMode }
    }

    // Each time the layout enters tab mode, selection is reset to index 1. A stale index 0 from an
    // earlier narrow session therefore does not reopen the left panel on its own. Leaving tab mode
    // changes nothing here.
    LaunchedEffect(tabMode) {
        if (tabMode) {
            selectedTabIndex = 1
        }
    }

    // The box's maxWidth is copied into viewWidth each time its content composes. tabMode is
    // recomputed whenever the width crosses the threshold; for example, 800 dp shows both panels
    // and 700 dp shows tabs.
    BoxWithConstraints {
        viewWidth = this.maxWidth
        Column(modifier = modifier) {
            // The tab row exists only in tab mode. It animates in and out as the width crosses 770
            // dp.
            AnimatedVisibility(
                visible = tabMode
            ) {
                // Fixed at 400 dp wide with the divider removed. Clicking a tab only updates
                // selectedTabIndex, which then drives showFirstTab and the slide direction below.
                TabRow(
                    selectedTabIndex = selectedTabIndex,
                    modifier = Modifier
                        .padding(start = 8.dp, top = 4.dp)
                        .width(400.dp),
                    divider = {},
                    tabs = {
                        Tab(
                            selected = selectedTabIndex == 0,
                            onClick = { selectedTabIndex = 0 },
                            text = { Text("Анализ") }
                        )
                        Tab(
                            selected = selectedTabIndex == 1,
                            onClick = { selectedTabIndex = 1 },
                            text = { Text("Заключение") }
                        )
                    }
                )
            }
            // Takes all the column height left under the tab row, or the full height when the tab
            // row is hidden.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                // Switches between the left panel alone and the two-panel row. The slide direction
                // is the sign of selectedTabIndex minus 0.5, read when the transition starts.
                // Index 1 gives +1, so new content enters from the right by its full width and old
                // content leaves to the left. Index 0 gives -1 and reverses both movements.
                AnimatedContent(
                    targetState = showFirstTab,
                    transitionSpec = {
                        val direction = (selectedTabIndex - 0.5f).sign

                        slideInHorizontally(
                            initialOffsetX = { (it * direction).toInt() }
                        ) togetherWith slideOutHorizontally(
                            targetOffsetX = { -(it * direction).toInt() }
                        )
                    }
                ) { targetState ->
                    if (targetState) {
                        // Reached only in tab mode with tab 0 selected, so the left panel is shown
                        // alone instead of sharing the row.
                        AnalysisPanelLeft(
                            modifier = Modifier.fillMaxHeight().weight(1f).padding(8.dp),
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
                    } else {
                        // The two-panel row, also used for tab 1 in tab mode. There the nested
                        // left panel is hidden and the right panel takes the whole width.
                        Row(
                            modifier = Modifier.fillMaxWidth().fillMaxHeight()
                        ) {
                            // Animates the left panel out when tab mode turns on and back in when
                            // it turns off. It emits nothing while hide is true.
                            AnimatedContent(
                                targetState =  tabMode,
                            ) { hide ->
                                if (!hide) {
                                    // The width is forced to stay between 296 and 336 dp, whatever
                                    // the row offers. The right panel's weight then gives it
                                    // whatever remains.
                                    AnalysisPanelLeft(
                                        modifier = Modifier.requiredWidthIn(296.dp, 336.dp)
                                            .fillMaxHeight().padding(8.dp),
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
                                }
                            }
                            // weight(1f) makes this panel fill the space the left panel leaves, or
                            // the full row when the left panel is hidden in tab mode.
                            AnalysisPanelRight(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .weight(1f)
                                    .padding(8.dp),
                                comments = comments,
                                conclusion = conclusion,
                                selectedParameters = selectedParameters,
                                suggestedParametersToAnimate = suggestedParametersToAnimate,
                                matchPhrases = matchPhrases,
                                cardiologistName = cardiologistName,
                                shouldShowLaudist = shouldShowLaudist,
                                laudistError = laudistError,
                                onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
                                onClearLaudistRequest = onClearLaudistRequest,
                                onCommentsChanged = onCommentsChanged,
                                onConclusionChanged = onConclusionChanged,
                                onParameterChanged = onParameterChanged,
                                onSelectParameterRequest = onSelectParameterRequest,
                                onRemoveParameterRequest = onRemoveParameterRequest,
                                onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
                                onOpenPhraseBankRequest = onOpenPhraseBankRequest,
                                onOpenFixedWindow = onOpenFixedWindow,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Passes every argument straight to AnalysisParametersLeftPanelView without changing it. Both
 * branches above use it to build the same left panel from one call shape.
 */
@Composable
private fun AnalysisPanelLeft(
    modifier: Modifier,
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    selectedAnalysisParameters: List<EcgReportParameter>,
    onSelectAnalysisRequest: (Int) -> Unit,
    onSelectParameterRequest: (EcgReportParameter) -> Unit,
    onSelectAllSuggestedParametersRequest: () -> Unit,
    onAddAllOtherParametersRequest: () -> Unit,
    onOpenSelectFavoritesDialogRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit,
) {
    AnalysisParametersLeftPanelView(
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
}

/**
 * Forwards every value to AnalysisParametersRightPanelView unchanged.
 */
@Composable
private fun AnalysisPanelRight(
    modifier: Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: Map<Int, EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,
    matchPhrases: List<PhraseBankItem>?,
    cardiologistName: String?,
    shouldShowLaudist: Boolean,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onParameterChanged: (Int, EcgReportParameter) -> Unit,
    onSelectParameterRequest: (EcgReportParameter) -> Unit,
    onRemoveParameterRequest: (Int) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onOpenFixedWindow: () -> Unit,
) {
    // onSelectParameterRequest is handed over as onNewParameterRequest. Picking a parameter in
    // either panel therefore reaches the same caller callback.
    AnalysisParametersRightPanelView(
        modifier = modifier,
        comments = comments,
        conclusion = conclusion,
        selectedParameters = selectedParameters,
        suggestedParametersToAnimate = suggestedParametersToAnimate,
        matchPhrases = matchPhrases,
        cardiologistName = cardiologistName,
        shouldShowLaudist = shouldShowLaudist,
        laudistError = laudistError,
        onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
        onClearLaudistRequest = onClearLaudistRequest,
        onCommentsChanged = onCommentsChanged,
        onConclusionChanged = onConclusionChanged,
        onParameterChanged = onParameterChanged,
        onNewParameterRequest = onSelectParameterRequest,
        onRemoveParameterRequest = onRemoveParameterRequest,
        onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
        onOpenPhraseBankRequest = onOpenPhraseBankRequest,
        onOpenFixedWindow = onOpenFixedWindow,
    )
}
