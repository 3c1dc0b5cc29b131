package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.analysis.ecg.data.getSuggestedList
import vet.inpulse.app.shared.analysis.ecg.data.isOther
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.data.parameterOrder
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.app.theme.WarningColorsStyle
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

// Right panel of the analysis parameters: comment and conclusion fields,
// phrase bank shortcuts, parameter sections and help dialogs.
@Composable
fun AnalysisParametersRightPanelView(
    modifier: Modifier = Modifier,
    comments: String,
    conclusion: String,
    selectedParameters: List<EcgReportParameter>,
    suggestedParametersToAnimate: List<EcgReportParameterType>,

    matchPhrases: List<PhraseBankItem.V2>? = emptyList(),

    laudistName: String?,
    shouldShowLaudist: Boolean,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,

    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onParameterChanged: (index: Int, parameter: EcgReportParameter) -> Unit,
    onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
    onRemoveParameterRequest: (Int) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onOpenPhraseBankRequest: (PhraseLabel) -> Unit,
    onDetachPhraseBankTextField: (PhraseLabel) -> Unit,
) {
    val showSuggestedParametersInfoDialog = remember { mutableStateOf(false) }
    val showOtherParametersInfoDialog = remember { mutableStateOf(false) }
    // Controls the add-parameter dialog; every dismiss, cancel and add path sets it back to false.
    val shorAddCustomParameterDialog = remember { mutableStateOf(false) }

    val staggeredScrollState = rememberLazyStaggeredGridState()
    val verticalScrollAdapter = inpRememberStaggeredGridScrollAdapter(staggeredScrollState)

    // Error states of both text fields use the warning color rather than the theme's error color.
    val warningColor = WarningColorsStyle.current.warning

    val inpTextFieldDefaults = OutlinedTextFieldDefaults.colors(
        errorBorderColor = warningColor,
        errorLeadingIconColor = warningColor,
        errorTrailingIconColor = warningColor,
        errorLabelColor = warningColor,
        errorPrefixColor = warningColor,
        errorSuffixColor = warningColor,
    )

    // Built once per composition; sorting here fixes the display order of the suggested section
    // and the key set of the animation map below.
    val suggestedParameterTypeList = remember {
        EcgReportParameterType.getSuggestedList().sortedBy { it.parameterOrder }
    }
    // Keyed on the list itself, so a new list instance recomputes the filter; the suggested
    // entries are sorted by the same order as the type list so rows line up.
    val selectedSuggestedParameters = remember(selectedParameters) {
        derivedStateOf {
            selectedParameters
                .filter { it.isSuggested }
                .sortedBy { it.type.parameterOrder }
        }
    }

    val selectedOthersParameters = remember(selectedParameters) {
        derivedStateOf { selectedParameters.filter { it.isOther } }
    }

    val unfocusedColor = Color.Transparent
    // Read from the theme on every composition, while the animation map is created once with the
    // transparent color as its starting value.
    val colorPrimary = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.3f)

    // One mutable scale and color per suggested type, created once; the suggested section reads
    // these states, so animation updates recompose only what reads them.
    val suggestedScales = remember {
        suggestedParameterTypeList.associateWith {
            SuggestedParameterAnimationValues(
                scale = mutableStateOf(1f),
                color = mutableStateOf(unfocusedColor)
            )
        }
    }
    val scope = rememberCoroutineScope()

    // UI Focus State
    val commentsFocusRequester = remember { FocusRequester() }
    val conclusionFocusRequester = remember { FocusRequester() }

    val isCommentsWithFocus = remember { mutableStateOf(false) }
    val isConclusionWithFocus = remember { mutableStateOf(false) }

    // Null input stays null here, since the safe call skips filtering; an empty list gives an
    // empty result.
    val commentsMatchPhrases = remember(matchPhrases) {
        derivedStateOf { matchPhrases?.filter { it.labels.contains(PhraseLabel.COMMENTS) } }
    }

    val conclusionMatchPhrases = remember(matchPhrases) {
        derivedStateOf { matchPhrases?.filter { it.labels.contains(PhraseLabel.CONCLUSION) } }
    }

    // Restarts whenever the list of types to animate changes; each listed type gets a scale pulse
    // and a color flash that run in parallel in separate coroutines, so one type's animation never
    // waits on another's.
    LaunchedEffect(suggestedParametersToAnimate) {
        suggestedParameterTypeList.forEach { type ->
            if (suggestedParametersToAnimate.contains(type)) {
                // Launched on the composable's scope rather than the effect's own, so a pulse
                // already started keeps running to its end even if the effect restarts with a new
                // list.
                scope.launch {
                    // Scale
                    suggestedScales[type]?.let { values ->
                        animate(initialValue = 1f, targetValue = 1.25f, animationSpec = tween(150)) { value, _ ->
                            values.scale.value = value
                        }
                        // Second half of the pulse: 1.25 back to 1 over 250 ms, after 150 ms going
                        // up, so the whole pulse takes 400 ms and always ends at the resting scale
                        // of 1.
                        animate(initialValue = 1.25f, targetValue = 1f, animationSpec = tween(250)) { value, _ ->
                            values.scale.value = value
                        }
                    }
                }
                scope.launch {
                    // Color
                    suggestedScales[type]?.let { values ->
                        val converter = Color.VectorConverter(colorPrimary.colorSpace)
                        // Colors are animated through a vector converter in the target color's
                        // color space; the flash goes from transparent to 30 % alpha tertiary and
                        // back, ending transparent.
                        animate(converter, unfocusedColor, colorPrimary, animationSpec = tween(150)) { value, _ ->
                            values.color.value = value
                        }
                        animate(converter, colorPrimary, unfocusedColor, animationSpec = tween(250)) { value, _ ->
                            values.color.value = value
                        }
                    }
                }

            }

        }
    }

    ElevatedCard(
        modifier = modifier
            // F8 opens the phrase bank for the focused text field
            .onKeyEvent { keyEvent ->
                when (keyEvent.key) {
                    // Both checks run, but only one text field can hold focus at a time, so at
                    // most one request is sent. The key is consumed even when neither field is
                    // focused, so F8 never reaches parent handlers from inside this card.
                    Key.F8 -> {
                        if (isCommentsWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseLabel.COMMENTS)
                        }
                        if (isConclusionWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseLabel.CONCLUSION)
                        }
                        true
                    }

                    else -> {
                        // Any other key is left unhandled so it reaches the focused field and
                        // parents.
                        false
                    }
                }
            },
    ) {
        LazyVerticalStaggeredGrid(

            state = staggeredScrollState,
            columns = StaggeredGridCells.Fixed(1),
            contentPadding = PaddingValues(vertical = 16.dp, horizontal = 16.dp),
            verticalItemSpacing = 32.dp,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),

        ) {

            item {
                // The item stays in the grid even when hidden, so the grid keeps the same item
                // count and positions whether or not the laudist is shown.
                if (shouldShowLaudist) {
                    ReportLaudistView(
                        name = laudistName,
                        error = laudistError,
                        onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
                        onClearSpecialistRequest = onClearLaudistRequest
                    )
                }
            }

            item {
                InpTextField(
                    modifier = Modifier
                        .height(200.dp)
                        .focusRequester(commentsFocusRequester)
                        .onFocusChanged { focusState ->
                            isCommentsWithFocus.value = focusState.isFocused
                        },
                    value = comments,
                    multipleMatchPhrases = commentsMatchPhrases.value,
                    isSingleLinePaste = false,
                    label = { Text(text = stringResource(StringLibRes.analysis_report_config_comments)) },
                    onValueChange = onCommentsChanged,
                    outlined = true,
                    colors = inpTextFieldDefaults,
                    onOpenPhraseBankRequest = {
                        commentsFocusRequester.safeRequestFocus()
                        onOpenPhraseBankRequest(PhraseLabel.COMMENTS)
                    },
                    onDetachPhraseBankTextField = {
                        onDetachPhraseBankTextField(PhraseLabel.COMMENTS)
                    }
                )
            }

            item {
                InpTextField(
                    modifier = Modifier
                        .height(200.dp)
                        .focusRequester(conclusionFocusRequester)
                        .onFocusChanged { focusState ->
                            isConclusionWithFocus.value = focusState.isFocused
                        },
                    value = conclusion,
                    multipleMatchPhrases = conclusionMatchPhrases.value,
                    isSingleLinePaste = false,
                    label = { Text(text = stringResource(StringLibRes.analysis_report_config_conclusion)) },
                    onValueChange = onConclusionChanged,
                    outlined = true,
                    colors = inpTextFieldDefaults,
                    onOpenPhraseBankRequest = {
                        conclusionFocusRequester.safeRequestFocus()
                        onOpenPhraseBankRequest(PhraseLabel.CONCLUSION)
                    },
                    onDetachPhraseBankTextField = {
                        onDetachPhraseBankTextField(PhraseLabel.CONCLUSION)
                    }
                )
            }

            item {
                ReportParametersSectionSuggestedView(
                    suggestedParameterTypeList = suggestedParameterTypeList,
                    suggestedParameters = selectedSuggestedParameters.value,
                    suggestedParameterAnimationValuesMap = suggestedScales,
                    onValueChanged = onParameterChanged,
                    onOpenInfoDialog = {
                        showSuggestedParametersInfoDialog.value = true
                    }
                )
            }

            // A full-line span has no visible effect with a single fixed column; it only matters
            // if the column count changes.
            item(span = StaggeredGridItemSpan.FullLine) {
                ReportParametersSectionOthersView(
                    otherParameters = selectedOthersParameters.value,
                    onValueChanged = onParameterChanged,
                    onEditTableValueRequest = onOpenOtherParametersTableRequest,
                    onAddParameterRequest = {
                        shorAddCustomParameterDialog.value = true
                    },
                    onRemoveParameterRequest = onRemoveParameterRequest,
                    onSectionHelperClick = {
                        showOtherParametersInfoDialog.value = true
                    }
                )
            }

        }

        // Uses the same grid state as the list through the adapter, so the scrollbar follows the
        // grid's scroll position.
        ScrollbarBar(
            scrollAdapter = verticalScrollAdapter,

            modifier = Modifier
                .fillMaxHeight()
                .testTag("ANALYSIS_PARAMETERS_RIGHT_PANEL_VERTICAL_SCROLL_BAR")
        )

    }


    if (shorAddCustomParameterDialog.value) {

        // These states are remembered inside the conditional, so they are dropped when the dialog
        // closes and a reopened dialog starts with empty name and value.
        val newOtherParameterName = remember { mutableStateOf("") }
        val newOtherParameterValue = remember { mutableStateOf("") }

        Dialog(
            onDismissRequest = {
                shorAddCustomParameterDialog.value = false
            }
        ) {
            ReportAddOtherParameterDialogView(
                onDismissRequest = {
                    shorAddCustomParameterDialog.value = false
                },
                onCancelRequest = {
                    shorAddCustomParameterDialog.value = false
                },
                onAddRequest = {
                    onAddCustomParameterRequest(it)
                    shorAddCustomParameterDialog.value = false
                },
                name = newOtherParameterName.value,
                value = newOtherParameterValue.value,
                onNameValueChanged = { newOtherParameterName.value = it },
                onValueValueChanged = { newOtherParameterValue.value = it },
            )
        }

    }

    // The help dialogs are independent flags, so both could be shown at once if both were set.
    if (showSuggestedParametersInfoDialog.value) {
        ReportSuggestedParametersHelpDialogView(
            onCloseRequest = {
                showSuggestedParametersInfoDialog.value = false
            }
        )
    }

    if (showOtherParametersInfoDialog.value) {
        OthersParametersHelpDialogView(
            onCloseRequest = {
                showOtherParametersInfoDialog.value = false
            }
        )
    }

}
