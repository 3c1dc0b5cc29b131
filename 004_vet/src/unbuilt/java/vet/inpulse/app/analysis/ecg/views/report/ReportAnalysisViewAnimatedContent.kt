/*
 * Renders the body of the ECG report analysis screen as a composable object. The constructor
 * captures every display value and event callback once, and invoke chooses a layout from showLeft.
 * When showLeft is true, only the left parameters panel is emitted, weighted inside the caller's
 * row. Otherwise a new full-size row holds an AnimatedContent keyed on tabMode, followed by the
 * right panel. Nothing is stored here beyond the captured arguments, and every user action goes
 * straight to the supplied lambdas, so the caller owns all state updates.
 */
package vet.inpulse.app.analysis.ecg.views.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Shows either the left panel alone or the left and right panels side by side.
internal class ReportAnalysisViewAnimatedContent(
    private val rowScope: RowScope,
    private val analysesNumbers: List<Int>,
    private val selectedAnalysis: Int?,
    private val selectedAnalysisParameters: List<EcgReportParameter>,
    private val onSelectAnalysisRequest: (Int) -> Unit,
    private val onSelectParameterRequest: (EcgReportParameter) -> Unit,
    private val onSelectAllSuggestedParametersRequest: () -> Unit,
    private val onAddAllOtherParametersRequest: () -> Unit,
    private val onOpenSelectFavoritesDialogRequest: () -> Unit,
    private val goToParallelViewRequest: () -> Unit,
    private val tabMode: State<Boolean>,
    private val comments: String,
    private val conclusion: String,
    private val selectedParameters: Map<Int, EcgReportParameter>,
    private val suggestedParametersToAnimate: List<EcgReportParameterType>,
    private val matchPhrases: List<PhraseBankItem>,
    private val cardiologistName: String,
    private val shouldShowLaudist: Boolean,
    private val laudistError: ErrorMessage,
    private val onOpenLaudistPickerRequest: () -> Unit,
    private val onClearLaudistRequest: () -> Unit,
    private val onCommentsChanged: (String) -> Unit,
    private val onConclusionChanged: (String) -> Unit,
    private val onParameterChanged: (Int, EcgReportParameter) -> Unit,
    private val onRemoveParameterRequest: (Int) -> Unit,
    private val onOpenOtherParametersTableRequest: () -> Unit,
    private val onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    private val onDetachPhraseBankTextField: (PhraseUsage) -> Unit,
) {
    // The left branch builds its weight modifier from the captured rowScope, so that modifier only
    // takes effect when this is emitted as a direct child of that row.
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, showLeft: Boolean) {
        if (showLeft) {
            // The selection, favorites and parallel-view callbacks are forwarded both here and to
            // ReportAnalysisViewPanelContent below, so either layout triggers the same actions.
            getAnalysisParametersLeftPanelView(
                analysesNumbers = analysesNumbers,
                selectedAnalysis = selectedAnalysis,
                selectedAnalysisParameters = selectedAnalysisParameters,
                onSelectAnalysisRequest = onSelectAnalysisRequest,
                onSelectParameterRequest = onSelectParameterRequest,
                onSelectAllSuggestedParametersRequest = onSelectAllSuggestedParametersRequest,
                onAddAllOtherParametersRequest = onAddAllOtherParametersRequest,
                onOpenSelectFavoritesDialogRequest = onOpenSelectFavoritesDialogRequest,
                onGoToParallelViewRequest = goToParallelViewRequest,
                modifier = with(rowScope) {
                    // with(rowScope) is required because weight is only defined on RowScope.
                    // Padding is applied after weight, so the 8 dp inset is taken from inside the
                    // weighted share instead of being added to it.
                    Modifier
                        .fillMaxHeight()
                        .weight(1f)
                }
                    .padding(8.dp),
            )
        } else {
            // A fresh row is opened here, so the right panel's weight below resolves against this
            // row rather than the captured rowScope.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Reading tabMode.value during composition subscribes this block, so toggling the
                // value recomposes it and AnimatedContent animates from the old content to the
                // new. The lambda's this is the scope of this inner AnimatedContent, and
                // targetState is the value that content is drawn for, which can differ from
                // tabMode.value while a transition runs. A new ReportAnalysisViewPanelContent is
                // built each time the lambda runs.
                AnimatedContent(
                    targetState = tabMode.value,
                ) { targetState ->
                    ReportAnalysisViewPanelContent(
                        analysesNumbers,
                        selectedAnalysis,
                        selectedAnalysisParameters,
                        onSelectAnalysisRequest,
                        onSelectParameterRequest,
                        onSelectAllSuggestedParametersRequest,
                        onAddAllOtherParametersRequest,
                        onOpenSelectFavoritesDialogRequest,
                        goToParallelViewRequest,
                    )(this, targetState)
                }

                // The AnimatedContent above has no weight, so Row measures it first at its own
                // width, and weight(1f) gives this panel whatever width remains. For example, in a
                // 1000 dp row with 400 dp of animated content, this panel gets 600 dp, less 8 dp
                // of padding on each side.
                getAnalysisParametersRightPanelView(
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
                    onDetachPhraseBankTextField = onDetachPhraseBankTextField,
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(8.dp),
                )
            }
        }
    }
}
