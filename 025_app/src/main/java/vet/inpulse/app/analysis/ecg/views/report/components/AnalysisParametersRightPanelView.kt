/*
 * Builds the right-hand panel of an ECG report editor as a single-column staggered grid with a
 * scrollbar beside it. The grid holds an optional laudist selector, comment and conclusion text
 * areas linked to a phrase bank, and sections for suggested and other report parameters. The panel
 * keeps no report data of its own. It receives the comments, the conclusion and the list of
 * selected parameters, and it reports every edit through callbacks, turning parameter objects back
 * into indexes of that list. Its local state covers only which dialog is open, which text area has
 * focus, and a scale and color per suggested type. A LaunchedEffect animates that scale and color
 * for the types the caller passes in suggestedParametersToAnimate. The suggested section shows
 * every suggested type and adds a parameter on its first value, while the other section lists only
 * selected parameters and adds custom ones through a dialog.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.analysis.ecg.data.getParameterOrder
import vet.inpulse.app.shared.analysis.ecg.data.ecgReportParameterType
import vet.inpulse.core.models.model.EcgComplexParameterType
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.cancel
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
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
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
import vet.inpulse.app.theme.warningColorsStyle
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import kotlin.collections.emptyList
import vet.inpulse.app.registration.views.shared.PhraseBankTextAreaView
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.input.VisualTransformation
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.model.TPolarityEcgReport
import vet.inpulse.core.models.model.TSymmetryEcgReport
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.custom
import zalnenex.app.generated.resources.morphological
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.DefaultButton
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.add_parameter
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.laudist
import zalnenex.app.generated.resources.other_parameters
import zalnenex.app.generated.resources.others_parameters_tooltip
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.views.InpTooltipView
import androidx.compose.foundation.layout.FlowRow
import zalnenex.app.generated.resources.conclusion
import zalnenex.app.generated.resources.suggested_parameters
import zalnenex.app.generated.resources.suggested_parameters_tooltip
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.RowScope
import zalnenex.app.generated.resources.add
import zalnenex.app.generated.resources.all_parameters
import zalnenex.app.generated.resources.report
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Surface
import zalnenex.app.generated.resources.open_field_in_separate_window
import zalnenex.app.generated.resources.open_phrase_bank
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import zalnenex.app.generated.resources.clear_text_field_icon_description
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.TextField
import androidx.compose.ui.platform.LocalDensity
import zalnenex.app.generated.resources.delete_icon_description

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
    // Each of these three flags shows one overlay at the end of this function while it is true. A
    // button in the grid sets the flag and the overlay's own callbacks clear it, so the grid and
    // its dialogs are linked only through these flags.
    val showSuggestedParametersInfoDialog = remember { mutableStateOf(false) }
    val showOtherParametersInfoDialog = remember { mutableStateOf(false) }
    // This flag also scopes the name and value states of the add dialog, which are remembered
    // inside its if block. Hiding the dialog drops them, so the next opening starts with fresh
    // fields rather than the last text typed.
    val shorAddCustomParameterDialog = remember { mutableStateOf(false) }

    // The scroll adapter is built from the grid's own state, which ties the scrollbar drawn next
    // to the grid to the grid's scroll position.
    val staggeredScrollState = rememberLazyStaggeredGridState()
    val verticalScrollAdapter = inpRememberStaggeredGridScrollAdapter(staggeredScrollState)

    // The warning color replaces every error color of the outlined fields. Blank or unchosen
    // values in the text areas and parameter editors are therefore marked in the warning tone
    // rather than the theme's error tone.
    val warningColor = warningColorsStyle.current.warning

    val inpTextFieldDefaults = OutlinedTextFieldDefaults.colors(
        errorBorderColor = warningColor,
        errorLeadingIconColor = warningColor,
        errorTrailingIconColor = warningColor,
        errorLabelColor = warningColor,
        errorPrefixColor = warningColor,
        errorSuffixColor = warningColor,
    )

    // This is remembered without keys, so the suggested types and their order are computed once
    // for the life of the panel. The same list gives the keys of suggestedScales, decides which
    // types the effect can animate, and sets the order of the editors in the suggested section.
    val suggestedParameterTypeList = remember {
        EcgReportParameterType.getSuggestedList().sortedBy { it.getParameterOrder() }
    }
    // The remember is keyed on the list the caller passes, so a new list rebuilds the filter. The
    // derivedStateOf reads no snapshot state, so all recomputation comes from that key.
    val selectedSuggestedParameters = remember(selectedParameters) {
        derivedStateOf {
            // The section finds each type's value by matching the type, not by position, so this
            // sort matters only when two selected parameters share a type: the one first in
            // parameterOrder is then the one shown and edited.
            selectedParameters
                .filter { it.isSuggested() }
                .sortedBy { it.parameterOrder }
        }
    }

    // This uses the same keying as above but keeps the caller's order, which is the order the rows
    // of the other section appear in.
    val selectedOthersParameters = remember(selectedParameters) {
        derivedStateOf { selectedParameters.filter { it.isOther() } }
    }

    // Transparent is both the starting and the final color of the highlight, so a field with no
    // animation running shows no tint.
    val unfocusedColor = Color.Transparent
    // The peak of the highlight is the theme's tertiary color at 30 percent alpha, read again on
    // each composition.
    val colorPrimary = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.3f)

    // Each suggested type gets one pair of mutable states, starting at scale 1 and no tint. The
    // effect below writes these states and the suggested section reads them for each field. The
    // map is remembered once, so the starting color is the one captured at first composition.
    val suggestedScales = remember {
        suggestedParameterTypeList.associateWith {
            SuggestedParameterAnimationValues(
                scale = mutableStateOf(1f),
                color = mutableStateOf(unfocusedColor)
            )
        }
    }
    // The animations below are launched in this composition-bound scope, not in the
    // LaunchedEffect's own coroutine. A new suggestedParametersToAnimate therefore does not cancel
    // animations already running; they stop only when they finish or when the panel leaves
    // composition.
    val scope = rememberCoroutineScope()

    // UI Focus State
    val commentsFocusRequester = remember { FocusRequester() }
    // The two phrase bank buttons use these requesters to move focus into their text area before
    // the phrase bank request is sent. Each request goes through safeRequestFocus, so a requester
    // that is not attached yet does not stop the request.
    val conclusionFocusRequester = remember { FocusRequester() }

    // These flags are set from hasFocus, which is also true while a child of the text area holds
    // focus. The key handler on the card reads them to decide which phrase bank F8 opens and
    // whether typed keys are swallowed.
    val isCommentsWithFocus = remember { mutableStateOf(false) }
    val isConclusionWithFocus = remember { mutableStateOf(false) }

    // The result is null when matchPhrases is null, and the text areas receive orEmpty(), so null
    // means no phrases. A phrase that carries both the COMMENTS and the CONCLUSION label appears
    // in both lists.
    val commentsMatchPhrases = remember(matchPhrases) {
        derivedStateOf { matchPhrases?.filter { it.labels.contains(PhraseLabel.COMMENTS) } }
    }

    val conclusionMatchPhrases = remember(matchPhrases) {
        derivedStateOf { matchPhrases?.filter { it.labels.contains(PhraseLabel.CONCLUSION) } }
    }

    // The effect is keyed on the list itself and keys are compared with equals. It runs again only
    // when the caller passes a list that differs from the last one; passing an equal list again
    // does not replay the highlight.
    LaunchedEffect(suggestedParametersToAnimate) {
        // The loop walks the suggested list rather than the animate list. Types in
        // suggestedParametersToAnimate that are not suggested types are ignored, and duplicates
        // there add no extra animation.
        suggestedParameterTypeList.forEach { type ->
            if (suggestedParametersToAnimate.contains(type)) {
                // The scale and the color of one type animate in two coroutines side by side.
                // Inside each coroutine the two animate calls suspend in turn, so each value rises
                // for 150 ms and then returns for 250 ms, 400 ms in all.
                scope.launch {
                    // Scale
                    suggestedScales[type]?.let { values ->
                        animate(initialValue = 1f, targetValue = 1.25f, animationSpec = tween(150)) { value, _ ->
                            values.scale.value = value
                        }
                        // The return starts at the peak of 1.25 and ends at exactly 1, the resting
                        // scale, so a finished run always leaves the field at normal size.
                        animate(initialValue = 1.25f, targetValue = 1f, animationSpec = tween(250)) { value, _ ->
                            values.scale.value = value
                        }
                    }
                }
                // Color needs a vector converter to be animated. Building it in the peak color's
                // color space interpolates both ends in the same space.
                scope.launch {
                    // Color
                    suggestedScales[type]?.let { values ->
                        val converter = Color.VectorConverter(colorPrimary.colorSpace)
                        // The tint rises from transparent to the peak in 150 ms, the same time as
                        // the scale's rise, so the field grows and tints together.
                        animate(converter, unfocusedColor, colorPrimary, animationSpec = tween(150)) { value, _ ->
                            values.color.value = value
                        }
                        // The tint returns to transparent in 250 ms, ending where the field
                        // started.
                        animate(converter, colorPrimary, unfocusedColor, animationSpec = tween(250)) { value, _ ->
                            values.color.value = value
                        }
                    }
                }

            }

        }
    }

    // onKeyEvent on the card sees key events only after the focused text area inside it has passed
    // on them. Returning true stops an event here; returning false lets it go on to the window.
    ElevatedCard(
        modifier = modifier
            // F8 opens the phrase bank for the focused text field
            .onKeyEvent { keyEvent ->
                when (keyEvent.key) {
                    // F8 is always reported as handled, so no parent sees an F8 pressed inside the
                    // panel, even when neither text area has focus.
                    Key.F8 -> {
                        if (isCommentsWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseLabel.COMMENTS)
                        }
                        if (isConclusionWithFocus.value) {
                            onOpenPhraseBankRequest(PhraseLabel.CONCLUSION)
                        }
                        // For example, F8 with no text area focused calls neither callback but
                        // still returns true.
                        true
                    }

                    else -> {
                        // A text field types from the key-typed event and leaves the key press
                        // unhandled, so a letter or digit pressed while the comments or conclusion
                        // field holds focus is consumed here: the window's A/D module keys must not
                        // fire while typing. Any other key is left unhandled for the parents.
                        (isCommentsWithFocus.value || isConclusionWithFocus.value) &&
                            !keyEvent.isCtrlPressed && !keyEvent.isAltPressed && !keyEvent.isMetaPressed &&
                            keyEvent.utf16CodePoint.toChar().isLetterOrDigit()
                    }
                }
            },
    ) {
        // The grid and its scrollbar share a Row: in the card's Column the full-height scrollbar
        // would leave the weighted grid no height at all.
        Row {
        // With one fixed column the staggered grid acts as a vertical list. The 32 dp spacing
        // separates the sections, and the weight gives the grid all the Row width the scrollbar
        // does not take.
        LazyVerticalStaggeredGrid(

            state = staggeredScrollState,
            columns = StaggeredGridCells.Fixed(1),
            contentPadding = PaddingValues(vertical = 16.dp, horizontal = 16.dp),
            verticalItemSpacing = 32.dp,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),

        ) {

            // This item is emitted even when shouldShowLaudist is false. In that case it has no
            // content, and the comments area is still the second item.
            item {
                if (shouldShowLaudist) {
                    // A null laudistName shows as an empty value. Changing and clearing are only
                    // forwarded to the caller, and the new name must come back in through
                    // laudistName.
                    SelectorField(
                        modifier = Modifier.fillMaxWidth(),
                        value = laudistName.orEmpty(),
                        errorMessage = laudistError,
                        label = stringResource(Res.string.laudist),
                        onChangeRequest = onOpenLaudistPickerRequest,
                        onClearAction = onClearLaudistRequest,
                    )
                }
            }

            // The fixed 200 dp height keeps this grid item the same size whatever the number of
            // lines, while maxLines puts no limit on the text.
            item {
                // In the trailing icon, focus is requested before the phrase bank request is sent.
                // If the field cannot take focus, the request is still sent.
                PhraseBankTextAreaView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .focusRequester(commentsFocusRequester)
                        .onFocusChanged { focusState ->
                            isCommentsWithFocus.value = focusState.hasFocus
                        },
                    matchPhrases = commentsMatchPhrases.value.orEmpty(),
                    label = stringResource(Res.string.comments_text),
                    value = comments,
                    textFieldColors = inpTextFieldDefaults,
                    onValueChanged = onCommentsChanged,
                    trailingIcon = {
                        PhraseBankActionsColumn(
                            onDetachPhraseBankTextField = {
                                onDetachPhraseBankTextField(PhraseLabel.COMMENTS)
                            },
                            onOpenPhraseBankRequest = {
                                commentsFocusRequester.safeRequestFocus()
                                onOpenPhraseBankRequest(PhraseLabel.COMMENTS)
                            },
                        )
                    },
                    maxLines = Int.MAX_VALUE,
                )
            }

            // This area has the same layout as the comments area. Only the focus requester, the
            // focus flag, the phrase filter and the PhraseLabel differ, so a change to one area
            // usually needs the same change here.
            item {
                PhraseBankTextAreaView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .focusRequester(conclusionFocusRequester)
                        .onFocusChanged { focusState ->
                            isConclusionWithFocus.value = focusState.hasFocus
                        },
                    matchPhrases = conclusionMatchPhrases.value.orEmpty(),
                    label = stringResource(Res.string.conclusion),
                    value = conclusion,
                    textFieldColors = inpTextFieldDefaults,
                    onValueChanged = onConclusionChanged,
                    trailingIcon = {
                        PhraseBankActionsColumn(
                            onDetachPhraseBankTextField = {
                                onDetachPhraseBankTextField(PhraseLabel.CONCLUSION)
                            },
                            onOpenPhraseBankRequest = {
                                conclusionFocusRequester.safeRequestFocus()
                                onOpenPhraseBankRequest(PhraseLabel.CONCLUSION)
                            },
                        )
                    },
                    maxLines = Int.MAX_VALUE,
                )
            }

            // The lambda below chooses between an update and an add. Typing into a suggested type
            // with no parameter yet gives old as null and index -1, so the new parameter goes to
            // onAddCustomParameterRequest. Editing a parameter that is third in selectedParameters
            // gives index 2 and calls onParameterChanged(2, new). indexOf uses equals, so the
            // first equal entry is the one updated.
            item {
                ReportParametersSectionSuggestedView(
                    suggestedParameterTypeList = suggestedParameterTypeList,
                    suggestedParameters = selectedSuggestedParameters.value,
                    suggestedParameterAnimationValuesMap = suggestedScales,
                    textFieldColors = inpTextFieldDefaults,
                    onValueChanged = { old, new ->
                        // An edit of a parameter already in the report updates it in place; a
                        // first value for a suggested type adds the parameter.
                        val index = old?.let { selectedParameters.indexOf(it) } ?: -1
                        if (index >= 0) onParameterChanged(index, new)
                        else onAddCustomParameterRequest(new)
                    },
                    onOpenInfoDialog = {
                        showSuggestedParametersInfoDialog.value = true
                    }
                )
            }

            // With a single column the FullLine span changes nothing, but it keeps this section
            // across the whole width should the grid ever have more columns.
            item(span = StaggeredGridItemSpan.FullLine) {
                // The callbacks of the section pass parameter objects, and this block turns each
                // back into its index in the full selectedParameters list, not in the filtered
                // list. For example, with [A suggested, B other, C other], removing C sends index
                // 2, not 1.
                ReportParametersSectionOthersView(
                    otherParameters = selectedOthersParameters.value,
                    textFieldColors = inpTextFieldDefaults,
                    onValueChanged = { old, new -> onParameterChanged(selectedParameters.indexOf(old), new) },
                    onEditTableValueRequest = onOpenOtherParametersTableRequest,
                    onAddParameterRequest = {
                        shorAddCustomParameterDialog.value = true
                    },
                    onRemoveParameterRequest = { parameter ->
                        onRemoveParameterRequest(selectedParameters.indexOf(parameter))
                    },
                    onSectionHelperClick = {
                        showOtherParametersInfoDialog.value = true
                    }
                )
            }

        }

        // fillMaxHeight stretches the scrollbar over the Row's height next to the weighted grid.
        // The test tag lets UI tests locate it.
        InpScrollbarView(
            verticalScrollAdapter,
            modifier = Modifier
                .fillMaxHeight()
                .testTag("ANALYSIS_PARAMETERS_RIGHT_PANEL_VERTICAL_SCROLL_BAR"),
            isVertical = true
        )
        }

    }


    // All three ways out of the dialog (dismiss, cancel and add) clear the same flag, and clearing
    // it also drops the typed name and value.
    if (shorAddCustomParameterDialog.value) {

        // These hold the dialog's text. The dialog view only displays them and writes edits back
        // through its two callbacks.
        val newOtherParameterName = remember { mutableStateOf("") }
        val newOtherParameterValue = remember { mutableStateOf("") }

        Dialog(
            onDismissRequest = {
                shorAddCustomParameterDialog.value = false
            }
        ) {
            // onAddRequest receives a parameter that the dialog view builds from the current name
            // and value. It passes that parameter to the same callback the suggested section uses
            // for first values, then closes the dialog.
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

    // Each help dialog shows while its flag is true and clears that flag through onBackRequest.
    if (showSuggestedParametersInfoDialog.value) {
        ReportSuggestedParametersHelpDialogView(
            onBackRequest = {
                showSuggestedParametersInfoDialog.value = false
            }
        )
    }

    if (showOtherParametersInfoDialog.value) {
        OthersParametersHelpDialogView(
            onBackRequest = {
                showOtherParametersInfoDialog.value = false
            }
        )
    }

}

// Draws one suggested ECG parameter as either a text field or, for T polarity and T symmetry,
// a row holding a choice field.
@Composable
private fun SuggestedParameterViewItem(
    modifier: Modifier,
    parameterType: EcgReportParameterType,
    value: String,
    unit: String,
    scale: Float,
    color: Color,
    textFieldColors: TextFieldColors,
    onSuggestedParameterChanged: (String) -> Unit
) {
    // The type is compared with equals against two constants. Any other type, including every
    // complex type, takes the plain text field branch at the end.
    val isTPolarity = parameterType == OtherEcgReportParameterType.T_POLARITY
    val isTSymmetry = parameterType == OtherEcgReportParameterType.T_SYMMETRY
    // The item is 72 dp high with an 18 dp label, a quarter of it. These match
    // SelectedOtherParameterViewItem: 24 dp × 3 = 72 dp and 72 / 4 = 18 dp.
    val itemHeight = 72.dp
    val labelHeight = 18.dp
    // The choice branch does not use the color argument, so only text fields show the animated
    // tint, while both branches apply the scale.
    if (isTPolarity || isTSymmetry) {
        // The 8 dp top padding comes before the fixed height in the chain, so it adds to it and
        // this branch takes 80 dp in all.
        Row(
            modifier = modifier
                .padding(top = 8.dp)
                .heightIn(itemHeight, itemHeight)
                .scale(scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The interaction source is remembered so the decoration box keeps the same one across
            // recompositions.
            val interactionSource = remember { MutableInteractionSource() }
            val genericListModifier = Modifier
                .fillMaxWidth()
                .heightIn(32.dp, 32.dp)
            val genericListLabelModifier = Modifier
                .weight(1F)
                .heightIn(labelHeight, labelHeight)
            if (isTPolarity) {
                // The value is stored as an enum name, and any value that is no entry's name falls
                // back to NOT_SELECTED.
                val tPolarity = TPolarityEcgReport
                    .entries
                    .firstOrNull { it.name == value }
                    ?.name ?: TPolarityEcgReport.NOT_SELECTED.name
                // The name found above then goes through parseOrNull, which falls back to
                // NOT_SELECTED again when it returns null.
                val tPolarityEcgReport = TPolarityEcgReport
                    .parseOrNull(tPolarity)
                    ?: TPolarityEcgReport.NOT_SELECTED
                // NOT_SELECTED counts as an error, so an unchosen T polarity shows in the warning
                // color, just as a blank text field does.
                val tPolarityIsError = tPolarityEcgReport == TPolarityEcgReport.NOT_SELECTED
                val tPolarityColor = if (tPolarityIsError) warningColorsStyle.current.warning else MaterialTheme.colorScheme.onSurface
                // The decoration box draws a text field's outline, label and error state around
                // the dropdown. Its value string only feeds the decoration; being non-empty, it
                // keeps the label raised above the border as for a filled field.
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        GenericListDropdownMenu(
                            modifier = genericListModifier,
                            labelModifier = genericListLabelModifier,
                            contentColor = tPolarityColor,
                            value = tPolarityEcgReport,
                            items = TPolarityEcgReport.entries,
                            getItemText = { it.getTitle().text },
                            onItemSelected = { onSuggestedParameterChanged(it.name) }
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = tPolarityIsError,
                    label = { Text(text = "+") },
                    colors = textFieldColors
                )
            }
            // Symmetry parses the raw value directly, without the name lookup that polarity uses,
            // then applies the same NOT_SELECTED fallback and error coloring. Only one of the two
            // ifs can be true, since the type is compared with two different constants.
            if (isTSymmetry) {
                val tSymmetryEcgReport = TSymmetryEcgReport
                    .parseOrNull(value)
                    ?: TSymmetryEcgReport.NOT_SELECTED
                val tSymmetryIsError = tSymmetryEcgReport == TSymmetryEcgReport.NOT_SELECTED
                // The warning color doubles as the dropdown's content color while nothing is
                // chosen, and it changes to onSurface once a symmetry is picked.
                val tSymmetryColor = if (tSymmetryIsError) warningColorsStyle.current.warning else MaterialTheme.colorScheme.onSurface
                OutlinedTextFieldDefaults.DecorationBox(
                    value = ".",
                    innerTextField = {
                        GenericListDropdownMenu(
                            modifier = genericListModifier,
                            labelModifier = genericListLabelModifier,
                            contentColor = tSymmetryColor,
                            value = tSymmetryEcgReport,
                            items = TSymmetryEcgReport.entries,
                            getItemText = { it.getTitle().text },
                            onItemSelected = { onSuggestedParameterChanged(it.name) }
                        )
                    },
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = tSymmetryIsError,
                    label = { Text(text = "S") },
                    colors = textFieldColors
                )
            }
        }
    } else {
        // The tint is drawn as a background clipped to the extra-small shape behind the field. The
        // field is marked as an error while its value is blank.
        OutlinedTextField(
            value = value,
            onValueChange = onSuggestedParameterChanged,
            modifier = modifier
                .heightIn(itemHeight, itemHeight)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(color)
                .scale(scale),
            textStyle = MaterialTheme.typography.labelSmall,
            label = { Text(text = parameterType.getTitle(), modifier = Modifier.heightIn(labelHeight, labelHeight)) },
            trailingIcon = {
                if (value.isNotBlank()) {
                    // Clearing sends an empty string through the same callback as typing, so the
                    // caller sees an ordinary edit and may add or update by the same rule. The
                    // button appears only while the value has non-blank text.
                    IconButton(onClick = { onSuggestedParameterChanged("") }) {
                        Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear")
                    }
                }
            },
            suffix = { Text(text = unit) },
            isError = value.isBlank(),
            singleLine = true,
            maxLines = 1,
            colors = textFieldColors
        )
    }
}

/**
 * Draws one row of the other section: an outlined field with the parameter's value, its title as
 * label, its type's unit as suffix and a remove button. Edits and removal leave only through the
 * two callbacks, each without an index, and a blank value shows the field as an error.
 */
@Composable
private fun SelectedOtherParameterViewItem(
    modifier: Modifier,
    parameter: EcgReportParameter,
    textFieldColors: TextFieldColors,
    onOtherParameterChanged: (String) -> Unit,
    onRemoveOtherParameterRequest: () -> Unit
) {
    val parameterType = parameter.ecgReportParameterType
    // A parameter whose ecgReportParameterType is null has no unit, and the suffix is then empty.
    val unitText = parameterType?.unit ?: ""
    // The height is 24 dp × 3 = 72 dp, the same as a suggested item, and the label is limited to
    // 72 / 4 = 18 dp.
    val itemHeight = 24.dp * 3
    val labelHeight = itemHeight / 4
    OutlinedTextField(
        value = parameter.value,
        onValueChange = onOtherParameterChanged,
        modifier = modifier.heightIn(min = itemHeight, max = itemHeight)
            .clip(MaterialTheme.shapes.extraSmall),
        textStyle = MaterialTheme.typography.labelSmall,
        label = {
            Text(
                text = parameter.getTitle(),
                modifier = Modifier.heightIn(max = labelHeight),
                style = MaterialTheme.typography.labelSmall
            )
        },
        trailingIcon = {
            IconButton(
                onRemoveOtherParameterRequest,
                content = {
                    Icon(
                        Icons.Filled.RemoveCircleOutline,
                        null,
                        Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error.copy(alpha = 0.3f),
                    )
                }
            )
        },
        suffix = {
            Text(
                text = unitText,
                style = MaterialTheme.typography.labelSmall
            )
        },
        singleLine = true,
        colors = textFieldColors,
        isError = parameter.value.isBlank()
    )
}
/**
 * Shows an info icon that sets the given flag to true. The click lambda is remembered once, so it
 * keeps the state object passed at first composition even if a different one is passed later.
 */
@Composable
private fun SuggestedParametersInfoButton(showSuggestedParametersInfoDialog: MutableState<Boolean>) {
    IconButton(remember { { showSuggestedParametersInfoDialog.value = true } }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

// Reads the animated scale of the panel's highlight.
private fun scaleValue(scale: MutableState<Float>): Float = scale.value

// Reads the animated color of the panel's highlight.
private fun colorValue(color: MutableState<Color>): Color = color.value

/**
 * Works like SuggestedParametersInfoButton, with the same remembered click lambda but no fixed
 * icon size.
 */
@Composable
private fun OtherParametersInfoButton(showOtherParametersInfoDialog: MutableState<Boolean>) {
    IconButton(remember { { showOtherParametersInfoDialog.value = true } }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Shows a DefaultButton with the morphological label and the playlist icon, and forwards its click
 * to onClick unchanged.
 */
@Composable
private fun OtherParametersTableButton(onClick: () -> Unit) {
    DefaultButton(
        onClick,
        text = stringResource(Res.string.morphological),
        Icons.AutoMirrored.Filled.PlaylistAdd
    )
}

/**
 * Opens the add dialog by setting the given flag. As with the info buttons, the click lambda is
 * remembered at first composition together with the state object it captured.
 */
@Composable
private fun CustomParameterButton(shorAddCustomParameterDialog: MutableState<Boolean>) {
    DefaultButton(
        remember { { shorAddCustomParameterDialog.value = true } },
        text = stringResource(Res.string.custom),
        Icons.AutoMirrored.Filled.PlaylistAdd
    )
}

/**
 * Shows an icon-only text button for detaching a text field. The icon has no content description,
 * so the tooltip around it in PhraseBankActionsColumn supplies the text.
 */
@Composable
private fun DetachFieldButton(
    onDetachPhraseBankTextField: () -> Unit,
) {
    TextButton(
        onClick = onDetachPhraseBankTextField,
    ) {
        Icon(Icons.AutoMirrored.Filled.Launch, null, modifier = Modifier.size(16.dp))
    }
}

/**
 * Built like DetachFieldButton, with the book icon, and forwards its click unchanged.
 */
@Composable
private fun OpenPhraseBankButton(
    onOpenPhraseBankRequest: () -> Unit,
) {
    TextButton(
        onClick = onOpenPhraseBankRequest,
    ) {
        Icon(Icons.Default.MenuBook, null, modifier = Modifier.size(16.dp))
    }
}

/**
 * Stacks the trailing-icon buttons shown by both text areas, evenly spaced and centered. Each
 * button is wrapped in a tooltip that names its action.
 */
@Composable
private fun PhraseBankActionsColumn(
    onDetachPhraseBankTextField: () -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
        // Detaching a field into its own window is only offered on desktop
        if (NativePlatform.current is KotlinPlatform.Desktop) {
            InpTooltipView(
                contentDescription = stringResource(Res.string.open_field_in_separate_window),
                content = { DetachFieldButton(onDetachPhraseBankTextField) },
            )
        }
        // The phrase bank button is shown on every platform, so on other platforms it is the only
        // button in the column.
        InpTooltipView(
            contentDescription = stringResource(Res.string.open_phrase_bank),
            content = { OpenPhraseBankButton(onOpenPhraseBankRequest) },
        )
    }
}

/**
 * The section of the suggested parameters: a title with its help button, then one editor per
 * suggested type showing the value of the matching selected parameter, if any.
 */
@Composable
private fun ReportParametersSectionSuggestedView(
    suggestedParameterTypeList: List<EcgReportParameterType>,
    suggestedParameters: List<EcgReportParameter>,
    suggestedParameterAnimationValuesMap: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    textFieldColors: TextFieldColors,
    onValueChanged: (old: EcgReportParameter?, new: EcgReportParameter) -> Unit,
    onOpenInfoDialog: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title and its help icon share a row. The icon only calls onOpenInfoDialog, and the
        // panel shows the dialog.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(Res.string.suggested_parameters),
                style = MaterialTheme.typography.titleSmall
            )
            InpTooltipView(
                contentDescription = stringResource(Res.string.suggested_parameters_tooltip)
            ) {
                IconButton(onClick = onOpenInfoDialog) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        // At 160 dp per field, FlowRow fits as many fields on a line as the width allows and wraps
        // the rest, in the order of suggestedParameterTypeList.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The lookup takes the first parameter of the matching type. Because the list was
            // sorted by parameterOrder, the earliest one wins when a type appears twice.
            suggestedParameterTypeList.forEach { type ->
                val parameter = suggestedParameters.firstOrNull { it.ecgReportParameterType == type }
                // The map is built from the same type list, so the fallbacks of scale 1 and
                // transparent below apply only to a type missing from the map.
                val animationValues = suggestedParameterAnimationValuesMap[type]
                // An existing parameter is edited with withValue and passed along with itself as
                // old. A type with no parameter yet gets newReportParameter with old set to null,
                // which the panel reads as the signal to add rather than update.
                SuggestedParameterViewItem(
                    modifier = Modifier.width(160.dp),
                    parameterType = type,
                    value = parameter?.value.orEmpty(),
                    unit = type.unit,
                    scale = animationValues?.scale?.value ?: 1f,
                    color = animationValues?.color?.value ?: Color.Transparent,
                    textFieldColors = textFieldColors,
                    onSuggestedParameterChanged = { value ->
                        onValueChanged(parameter, parameter?.withValue(value) ?: newReportParameter(type, value))
                    }
                )
            }
        }
    }
}

/**
 * A new report parameter of the given suggested type; the suggested values are not tied to a lead.
 */
private fun newReportParameter(type: EcgReportParameterType, value: String): EcgReportParameter =
    when (type) {
        is EcgComplexParameterType -> EcgReportParameter.V1.Complex(parameterType = type, value = value, lead = null)
        is OtherEcgReportParameterType -> EcgReportParameter.V1.Other(parameterType = type, value = value, lead = null)
        else -> error("Unknown report parameter type: $type")
    }

/**
 * The section of the other parameters: a title with the help, table and custom-parameter buttons,
 * then one editable row per selected other parameter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReportParametersSectionOthersView(
    otherParameters: List<EcgReportParameter>,
    textFieldColors: TextFieldColors,
    onValueChanged: (old: EcgReportParameter, new: EcgReportParameter) -> Unit,
    onEditTableValueRequest: () -> Unit,
    onAddParameterRequest: () -> Unit,
    onRemoveParameterRequest: (EcgReportParameter) -> Unit,
    onSectionHelperClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title row, the table button and the custom button flow together and wrap onto
        // further lines when the card is narrow.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(Res.string.other_parameters),
                    style = MaterialTheme.typography.titleSmall,
                )
                InpTooltipView(
                    contentDescription = stringResource(Res.string.others_parameters_tooltip),
                ) {
                    IconButton(onClick = onSectionHelperClick) {
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
            // The table button only forwards its click. Which table opens and what it changes is
            // left to the caller.
            InpTooltipView(contentDescription = stringResource(Res.string.add_parameter)) {
                OtherParametersTableButton(onEditTableValueRequest)
            }
            // This button looks like CustomParameterButton but takes the plain callback, so the
            // dialog's visibility stays with the panel's flag.
            InpTooltipView(contentDescription = stringResource(Res.string.add_parameter)) {
                DefaultButton(
                    onAddParameterRequest,
                    text = stringResource(Res.string.custom),
                    Icons.AutoMirrored.Filled.PlaylistAdd
                )
            }
        }
        // Each selected other parameter gets one full-width row, in list order. Its callbacks pass
        // the parameter object, and the panel turns it into an index.
        otherParameters.forEach { parameter ->
            SelectedOtherParameterViewItem(
                modifier = Modifier.fillMaxWidth(),
                parameter = parameter,
                textFieldColors = textFieldColors,
                onOtherParameterChanged = { value -> onValueChanged(parameter, parameter.withValue(value)) },
                onRemoveOtherParameterRequest = { onRemoveParameterRequest(parameter) }
            )
        }
    }
}

/**
 * Content of the dialog that adds a custom parameter: its name and value, added together as one
 * custom report parameter.
 */
@Composable
private fun ReportAddOtherParameterDialogView(
    onDismissRequest: () -> Unit,
    onCancelRequest: () -> Unit,
    onAddRequest: (EcgReportParameter) -> Unit,
    name: String,
    value: String,
    onNameValueChanged: (String) -> Unit,
    onValueValueChanged: (String) -> Unit,
) {
    // The content sits on its own surface because a Dialog draws no background. The column is
    // fixed at 320 dp.
    Surface(shape = MaterialTheme.shapes.medium) {
        Column(
            modifier = Modifier.padding(16.dp).width(320.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(Res.string.add_parameter),
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedTextField(
                value = name,
                onValueChange = onNameValueChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.name_text)) },
                singleLine = true,
            )
            // The value field has no label. Its Done action follows the Add button's rule: nothing
            // is added while the name is blank.
            OutlinedTextField(
                value = value,
                onValueChange = onValueValueChanged,
                modifier = Modifier.fillMaxWidth(),
                keyboardActions = KeyboardActions(onDone = { if (name.isNotBlank()) onAddRequest(EcgReportParameter.V1.Custom(name, value)) }),
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(onClick = onCancelRequest) { Text(stringResource(Res.string.cancel)) }
                // Only the name is required. For example, the name "X" with the value "12" enables
                // Add, while a name made only of spaces keeps Add disabled. The parameter is built
                // from the current name and value each time it is pressed.
                TextButton(
                    onClick = { onAddRequest(EcgReportParameter.V1.Custom(name, value)) },
                    enabled = name.isNotBlank(),
                ) { Text(stringResource(Res.string.add)) }
            }
        }
    }
}

/**
 * Asks for focus, doing nothing when the requester is not attached to a focusable yet.
 */
private fun FocusRequester.safeRequestFocus() {
    // Only IllegalStateException is caught. Any other exception from requestFocus still
    // propagates, and a caught failure leaves focus where it was.
    try {
        requestFocus()
    } catch (_: IllegalStateException) {
    }
}
