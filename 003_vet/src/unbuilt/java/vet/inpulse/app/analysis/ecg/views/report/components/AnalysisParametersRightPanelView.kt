/*
 * Builds the right-hand panel of an ECG report screen: one elevated card with comments,
 * conclusion, laudist and parameter sections, plus three dialogs. The caller owns all report data
 * and gets every edit back through callbacks. This function holds only UI state, such as dialog
 * flags, focus flags, scroll state and animation values, and hands it to
 * CommentsAndConclusionContent. When suggestedParametersToAnimate changes, each listed suggested
 * type gets a scale animation and a color animation. A key handler on the card turns F8 into a
 * phrase-bank request for the focused text field.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.analysis.ecg.data.getParameterOrder
import vet.inpulse.app.shared.analysis.ecg.data.getSuggestedList
import vet.inpulse.app.shared.analysis.ecg.data.isOther
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.app.theme.WarningColorsStyle
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Every parameter is required except modifier and matchPhrases. The panel splits the values of
 * selectedParameters into a suggested list and an other list, and never changes the map itself.
 */
@Composable
fun AnalysisParametersRightPanelView(
    modifier: Modifier = Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: Map<Int, EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,
    matchPhrases: List<PhraseBankItem>? = emptyList(),
    laudistName: String?,
    shouldShowLaudist: Boolean,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onParameterChanged: (Int, EcgReportParameter) -> Unit,
    onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    onRemoveParameterRequest: (Int) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onOpenFixedWindow: () -> Unit,
) {
    // Passed down as a MutableState so the content can open this dialog. The if block at the end
    // of this function reads it.
    val showSuggestedParametersInfoDialog = remember { mutableStateOf(false) }

    val showOtherParametersInfoDialog = remember { mutableStateOf(false) }

    // This flag both shows the add-parameter dialog and is handed to the dialog content so the
    // content can close it.
    val shorAddCustomParameterDialog = remember { mutableStateOf(false) }

    // One state object is shared by the grid and the scrollbar adapter, so the scrollbar follows
    // the grid's position.
    val staggeredScrollState = rememberLazyStaggeredGridState()

    val rememberVerticalAdapterScroll = inpRememberStaggeredGridScrollAdapter(
        scrollState = staggeredScrollState,
    )

    val warningColor = WarningColorsStyle.current.warning

    // The error-state colors are replaced by the theme's warning color, so fields in error take on
    // warning styling.
    val textFieldColors: TextFieldColors = OutlinedTextFieldDefaults.colors(
        errorBorderColor = warningColor,
        errorLeadingIconColor = warningColor,
        errorTrailingIconColor = warningColor,
        errorLabelColor = warningColor,
        errorPrefixColor = warningColor,
        errorSuffixColor = warningColor,
    )

    // This is remembered without a key, so it is built once per panel lifetime and its order sets
    // the order of the suggested section.
    val suggestedParameterTypeList = remember {
        EcgReportParameterType
            .getSuggestedList()
            .sortedBy { it.getParameterOrder() }
    }

    // The cache is keyed on the map instance. The derivedStateOf reads a plain Map and not Compose
    // state, so it only recomputes when a new map arrives. Example: suggested values of types with
    // order 2 and order 1 come out as [order 1, order 2].
    val selectedSuggestedParameters = remember(selectedParameters) {
        derivedStateOf {
            selectedParameters
                .values
                .filter { it.isSuggested() }
                .sortedBy { it.type.getParameterOrder() }
        }
    }

    // Unlike the suggested list, other parameters are not sorted and keep the map's iteration
    // order.
    val selectedOthersParameters = remember(selectedParameters) {
        derivedStateOf {
            selectedParameters
                .values
                .filter { it.isOther() }
        }
    }

    // The rest color is transparent. The highlight is the tertiary color at 30% alpha.
    val unfocusedColor = Color.Transparent
    val colorPrimary = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.3f)

    // This holds one pair of scale and color states per suggested type, created once and starting
    // at scale 1 with the rest color. Animations write into these states and the content reads
    // them.
    val suggestedScales = remember {
        suggestedParameterTypeList.associateWith {
            SuggestedParameterAnimationValues(
                scale = mutableStateOf(1f),
                color = mutableStateOf(unfocusedColor),
            )
        }
    }

    val scope = rememberCoroutineScope()

    // The effect reruns when the list changes. The animations are launched on the remembered
    // composition scope, not on the effect's own scope, so a rerun does not cancel ones already
    // running. They stop only when the panel leaves composition.
    LaunchedEffect(suggestedParametersToAnimate) {
        // The loop walks the suggested list, so an entry in suggestedParametersToAnimate that is
        // not in that list is ignored. A matching type gets scale and color animations running in
        // parallel.
        suggestedParameterTypeList.forEach { type ->
            if (suggestedParametersToAnimate.contains(type)) {
                scope.launch {
                    animateSuggestedScale(
                        suggestedScales = suggestedScales,
                        type = type,
                    )
                }
                scope.launch {
                    animateSuggestedColor(
                        unfocusedColor = unfocusedColor,
                        colorPrimary = colorPrimary,
                        suggestedScales = suggestedScales,
                        type = type,
                    )
                }
            }
        }
    }

    val commentsFocusRequester = remember {
        FocusRequester()
    }

    val conclusionFocusRequester = remember {
        FocusRequester()
    }

    // Focus flags for the two text fields. They are passed to the content, and the F8 handler
    // reads them.
    val isCommentsWithFocus = remember {
        mutableStateOf(false)
    }

    val isConclusionWithFocus = remember {
        mutableStateOf(false)
    }

    ElevatedCard(
        modifier = modifier
            .onKeyEvent {
                // F8 opens the phrase bank for whichever text field has focus
                when (it.key) {
                    // If both flags were true, both requests would fire, comments first.
                    Key.F8 -> {
                        if (isCommentsWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseUsage.COMMENTS)
                        }
                        if (isConclusionWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseUsage.CONCLUSION)
                        }
                        // F8 is consumed even when neither field has focus.
                        true
                    }

                    else -> {
                        // Any other key is not consumed and passes on to other handlers.
                        false
                    }
                }
            }
    ) {
        CommentsAndConclusionContent(
            rememberLazyStaggeredGridStateArg = staggeredScrollState,
            shouldShowLaudist = shouldShowLaudist,
            laudistName = laudistName,
            laudistError = laudistError,
            onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
            onClearLaudistRequest = onClearLaudistRequest,
            onOpenFixedWindow = onOpenFixedWindow,
            matchPhrases = matchPhrases,
            comments = comments,
            textFieldColors = textFieldColors,
            onCommentsChanged = onCommentsChanged,
            onOpenPhraseBankRequest = onOpenPhraseBankRequest,
            conclusion = conclusion,
            onConclusionChanged = onConclusionChanged,
            suggestedParameterTypeList = suggestedParameterTypeList,
            selectedSuggestedParameters = selectedSuggestedParameters,
            suggestedScales = suggestedScales,
            selectedParameters = selectedParameters,
            onParameterChanged = onParameterChanged,
            onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
            selectedOthersParameters = selectedOthersParameters,
            onRemoveParameterRequest = onRemoveParameterRequest,
            verticalAdapterScroll = rememberVerticalAdapterScroll,
            commentsFocusRequester = commentsFocusRequester,
            isCommentsWithFocus = isCommentsWithFocus,
            conclusionFocusRequester = conclusionFocusRequester,
            isConclusionWithFocus = isConclusionWithFocus,
            showSuggestedParametersInfoDialog = showSuggestedParametersInfoDialog,
            showOtherParametersInfoDialog = showOtherParametersInfoDialog,
            shorAddCustomParameterDialog = shorAddCustomParameterDialog,
        )
    }

    // The name and value states are remembered inside this branch, so they exist only while the
    // dialog is shown. Closing the dialog drops them, and reopening it starts with both fields
    // empty.
    if (shorAddCustomParameterDialog.value) {
        val newOtherParameterName = remember {
            mutableStateOf("")
        }

        val newOtherParameterValue = remember {
            mutableStateOf("")
        }

        // Dismissing, for example by a tap outside or a back press, only clears the flag. Nothing
        // typed is sent to onAddCustomParameterRequest.
        val dismiss = { shorAddCustomParameterDialog.value = false }
        Dialog(
            onDismissRequest = dismiss
        ) {
            AddCustomParameterDialogContent(
                shorAddCustomParameterDialog = shorAddCustomParameterDialog,
                onAddCustomParameterRequest = onAddCustomParameterRequest,
                newOtherParameterName = newOtherParameterName,
                newOtherParameterValue = newOtherParameterValue,
            )
        }
    }

    // A help dialog for the suggested section. Its dismiss callback clears the flag that opened
    // it.
    if (showSuggestedParametersInfoDialog.value) {
        ReportSuggestedParametersHelpDialogView(
            onDismissRequest = {
                showSuggestedParametersInfoDialog.value = false
            }
        )
    }

    // A help dialog for the other-parameters section. It is closed the same way, by clearing its
    // own flag.
    if (showOtherParametersInfoDialog.value) {
        OthersParametersHelpDialogView(
            onDismissRequest = {
                showOtherParametersInfoDialog.value = false
            }
        )
    }
}
