/*
 * Builds the right-hand panel of an ECG analysis report in Compose: a laudist selector, comments
 * and conclusion text areas backed by a phrase bank, inputs for suggested parameters, a list of
 * other parameters, and a form for adding a custom name/value parameter. Each
 * AnalysisParametersRightPanelView overload keeps its focus flags and dialog flags in remembered
 * MutableState and passes them down to the item helpers, either as plain values or as the
 * MutableState objects themselves. Text and parameter edits are not stored here; they go out
 * through caller callbacks, and the caller feeds the new values back in. Suggested parameter
 * values travel as strings: the dropdowns for T polarity and T symmetry report the chosen entry's
 * ordinal, and every other type is typed into a decimal keyboard field. The phrase-bank helpers
 * tag each open or detach request with the PhraseLabel of the field that made it.
 */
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
import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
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
import vet.inpulse.app.shared.analysis.ecg.data.title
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

// Phrase bank text area laid out inside a staggered grid item.
@Composable
private fun LazyStaggeredGridItemScope.LazyPhraseBankTextAreaView(
    modifier: Modifier,
    matchPhrases: List<PhraseBankItem.V2> = emptyList(),
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (String) -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onDetachPhraseBankTextField: () -> Unit,
) {
    // Gives the shared phrase bank text area a fixed height of 220dp and the full width, and adds
    // animateItem so the grid animates this item when it appears, disappears or moves;
    // isInLazyLayout tells the text area that it lives inside a lazy layout.
    PhraseBankTextAreaView(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .animateItem(),
        matchPhrases = matchPhrases,
        label = label,
        value = value,
        textFieldColors = textFieldColors,
        onValueChanged = onValueChanged,
        clickIcon = {
            Icon(
                Icons.Outlined.Book,
                stringResource(Res.string.open_phrase_bank),
                Modifier
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clip(CircleShape)
                    .clickable {
                        // One click on the book icon fires both callbacks in a fixed order: the
                        // phrase bank is requested first, then the text field is detached. A
                        // caller that relies on this sequence sees the open request before the
                        // detach request.
                        onOpenPhraseBankRequest()
                        onDetachPhraseBankTextField()
                    }
                    .size(24.dp),
            )
        },
        isInLazyLayout = true,
    )
}


/**
 * Copies the node's hasFocus into the shared flag. In Compose, hasFocus is true when this node or
 * any of its children holds focus, so the flag stays true while focus moves between inner parts of
 * the text area.
 */
private fun commentsFocusChanged(
    isCommentsWithFocus: MutableState<Boolean>,
    it: FocusState
) {
    isCommentsWithFocus.value = it.hasFocus
}

/**
 * Conclusion counterpart of commentsFocusChanged. It writes into a separate flag, so the two
 * fields can never overwrite each other's focus state.
 */
private fun conclusionFocusChanged(
    isConclusionWithFocus: MutableState<Boolean>, it: FocusState
) {
    isConclusionWithFocus.value = it.hasFocus
}

//region other parameters view
@Composable
private fun OtherParametersRightPanel(
    scope: FlowRowScope,
    showOtherParametersInfoDialog: MutableState<Boolean>,
    onOpenOtherParametersTableRequest: () -> Unit,
    shorAddCustomParameterDialog: MutableState<Boolean>,
) = scope.run {

    //other parameters view
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Section title. It sits in a Row with the info tooltip so the two stay on one line,
        // vertically centred with a 4dp gap, while the flow row treats them as a single unit.
        Text(
            text = stringResource(Res.string.other_parameters),
            style = MaterialTheme.typography.titleSmall,
        )
        // The tooltip content receives the MutableState itself rather than a Boolean, so the
        // content can open or close the other-parameters info dialog directly without a callback.
        InpTooltipView(
            contentDescription = stringResource(Res.string.others_parameters_tooltip),
            content = { OtherParametersInfoTooltipContent(showOtherParametersInfoDialog) },
        )
    }
    // Both add buttons use the add_parameter description. This one opens the table of existing
    // parameters through the caller, and the next one flips the local flag that shows the
    // custom-parameter dialog. scope.run above makes these direct children of the caller's
    // FlowRow, so they wrap to the next line when space runs out.
    InpTooltipView(
        contentDescription = stringResource(Res.string.add_parameter),
        content = { AddOtherParameterTooltipContent(onOpenOtherParametersTableRequest) },
    )
    InpTooltipView(
        contentDescription = stringResource(Res.string.add_parameter),
        content = { AddCustomParameterTooltipContent(shorAddCustomParameterDialog) },
    )
}

//endregion

//region Remark Field View
@Composable
private fun LaudistField(
    scope: LazyStaggeredGridItemScope,
    laudistName: String?,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
) = scope.run {
    // A null laudistName is turned into an empty string before it reaches the selector. The error
    // message is passed through unchanged, and clearing and picking are both left to the caller's
    // callbacks.
    SelectorField(
        modifier = Modifier.fillMaxWidth(),
        label = laudistName.orEmpty(),
        errorMessage = laudistError,
        label = stringResource(Res.string.laudist),
        onChangeRequest = onOpenLaudistPickerRequest,
        onClearAction = onClearLaudistRequest,
    )
}

/**
 * Comments text area for the staggered grid. It is tagged PhraseLabel.COMMENTS when it asks for
 * the phrase bank, and it mirrors its focus into isCommentsWithFocus.
 */
@Composable
private fun CommentsField(
    scope: LazyStaggeredGridItemScope,
    shouldShowLaudist: Boolean,
    commentsFocusRequester: FocusRequester,
    comments: String,
    textFieldColors: TextFieldColors,
    onCommentsChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseLabel) -> Unit,
    onDetachPhraseBankTextField: (PhraseLabel) -> Unit,
    isCommentsWithFocus: MutableState<Boolean>,
    commentsMatchPhrases: State<List<PhraseBankItem.V2>>,
) = scope.run {
    // The gap depends on whether the laudist field sits above: shouldShowLaudist = true gives
    // 0.dp, and false gives 8.dp. The 8dp keeps the comments field off the grid's top edge when it
    // is the first item.
    val topPadding = if (shouldShowLaudist) 0.dp else 8.dp
    // Remembered with no keys, so the same lambda instance is kept for the whole life of this
    // composable and onFocusChanged is not handed a new lambda on every recomposition. It captures
    // the isCommentsWithFocus object from the first composition, so callers must keep passing that
    // same MutableState.
    val onFocusChange = remember { { focusState: FocusState ->
        CommentsFocusChanged(isCommentsWithFocus, focusState)
    } }
    // Padding comes first, so it sits outside the focus nodes. The requester is attached before
    // the focus observer, so focus moved programmatically through commentsFocusRequester is
    // reported by onFocusChange too.
    val focusModifier = Modifier.padding(top = topPadding).focusRequester(commentsFocusRequester).onFocusChanged(onFocusChange)
    // Reading State.value during composition subscribes this item to the phrase list, so new
    // matches recompose only this item and not the whole panel.
    val commentsOptions = commentsMatchPhrases.value
    // The open and detach lambdas are remembered with the caller's callback as key. They are
    // rebuilt only when that callback changes, and each one binds PhraseLabel.COMMENTS so the
    // caller knows which field asked.
    LazyPhraseBankTextAreaView(
        modifier = focusModifier,
        matchPhrases = commentsOptions,
        label = stringResource(Res.string.comments_text),
        value = comments,
        textFieldColors = textFieldColors,
        onValueChanged = onCommentsChanged,
        onOpenPhraseBankRequest = remember(onOpenPhraseBankRequest) {{ onOpenPhraseBankRequest(PhraseLabel.COMMENTS) }},
        onDetachPhraseBankTextField = remember(onDetachPhraseBankTextField) {{ onDetachPhraseBankTextField(PhraseLabel.COMMENTS) }},
    )
}

/**
 * Conclusion text area for the grid; it mirrors the comments field. It has no conditional top
 * padding, it tags requests with PhraseLabel.CONCLUSION, and its focus lambda is created inline
 * rather than remembered.
 */
@Composable
private fun LazyStaggeredGridItemScope.conclusionItem(
    conclusionFocusRequester: FocusRequester,
    conclusion: String,
    textFieldColors: TextFieldColors,
    onConclusionChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseLabel) -> Unit,
    onDetachPhraseBankTextField: (PhraseLabel) -> Unit,
    isConclusionWithFocus: MutableState<Boolean>,
    conclusionMatchPhrasesState: State<List<PhraseBankItem.V2>>,
) {
    // Keyed on the caller's callback, so a new callback from the parent yields a new bound lambda;
    // otherwise the same instance is reused across recompositions.
    val onOpenRequest = remember(onOpenPhraseBankRequest) {
        { onOpenPhraseBankRequest(PhraseLabel.CONCLUSION) }
    }
    // Same keying as onOpenRequest, but for the detach request, bound to CONCLUSION.
    val onDetachRequest = remember(onDetachPhraseBankTextField) {
        { onDetachPhraseBankTextField(PhraseLabel.CONCLUSION) }
    }

    // The requester is attached before onFocusChanged, so focus requested through
    // conclusionFocusRequester also updates isConclusionWithFocus.
    LazyPhraseBankTextAreaView(
        modifier = Modifier
            .focusRequester(conclusionFocusRequester)
            .onFocusChanged { focusState ->
                onConclusionFocusChanged(
                    isConclusionWithFocus = isConclusionWithFocus,
                    focusState = focusState
                )
            },
        matchPhrases = conclusionMatchPhrasesState.value,
        label = stringResource(resource = Res.string.conclusion),
        value = conclusion,
        textFieldColors = textFieldColors,
        onValueChanged = onConclusionChanged,
        onOpenPhraseBankRequest = onOpenRequest,
        onDetachPhraseBankTextField = onDetachRequest,
    )
}

/**
 * Header for the suggested-parameters block: a title followed by an info tooltip, laid out left to
 * right.
 */
@Composable
private fun LazyStaggeredGridItemScope.suggestedParametersHeader(
    showSuggestedParametersInfoDialog: MutableState<Boolean>
) {
    // Passing null for placementSpec and fadeOutSpec turns off the move and fade-out animations,
    // leaving only the default fade-in when the header first appears.
    Row(
        modifier = Modifier.animateItem(placementSpec = null, fadeOutSpec = null),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses titleSmall, the same style as the other-parameters header, so both section titles
        // look alike.
        Text(
            text = stringResource(resource = Res.string.suggested_parameters),
            style = MaterialTheme.typography.titleSmall
        )
        // The tooltip's content builds the info dialog from the MutableState, so the dialog can
        // read and reset its own visibility flag.
        InpTooltipView(
            contentDescription = stringResource(resource = Res.string.suggested_parameters_tooltip)
        ) {
            // Extension call on the flag; whether the dialog shows is decided from
            // showSuggestedParametersInfoDialog.value.
            showSuggestedParametersInfoDialog.suggestedParametersInfoDialog()
        }
    }
}

/**
 * Wraps the other-parameters header controls in a full-width FlowRow, so narrow grid cells push
 * the buttons onto new lines instead of clipping them.
 */
@Composable
private fun LazyStaggeredGridItemScope.otherParametersSection(
    showOtherParametersInfoDialog: MutableState<Boolean>,
    onOpenOtherParametersTableRequest: () -> Unit,
    shorAddCustomParameterDialog: MutableState<Boolean>
) {
    // 8dp spacing on both axes keeps wrapped rows evenly spaced. The extra CenterVertically on the
    // vertical arrangement centres the block of rows when the row has spare height.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // Forwards the two MutableState flags unchanged, so a click deep in the row writes
        // straight into the state that this section's caller holds.
        otherParametersItems(
            showOtherParametersInfoDialog = showOtherParametersInfoDialog,
            onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest,
            shorAddCustomParameterDialog = shorAddCustomParameterDialog,
        )
    }
}

// Right-hand panel of the ECG report: a staggered grid with the laudist, comments, conclusion,
// suggested parameters and other parameters, plus the dialog to add a custom parameter.
@Composable
fun AnalysisParametersRightPanelView(
    modifier: Modifier,
    shouldShowLaudist: Boolean,
    laudistName: String,
    laudistError: ErrorMessage?,
    comments: String,
    conclusion: String,
    textFieldColors: TextFieldColors,
    suggestedParameterTypeList: List<EcgReportParameterType>,
    suggestedScales: Map<EcgReportParameterType, List<String>>,
    selectedParameters: List<EcgReportParameter>,
    commentsMatchPhrasesState: State<Boolean>,
    conclusionMatchPhrasesState: State<Boolean>,
    selectedSuggestedParametersState: State<List<EcgReportParameter>>,
    selectedOthersParametersState: State<List<EcgReportParameter>>,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onCommentsChanged: (String) -> Unit,
    onConclusionChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (FocusRequester) -> Unit,
    onDetachPhraseBankTextField: (FocusRequester) -> Unit,
    onParameterChanged: (EcgReportParameter, String) -> Unit,
    onOpenOtherParametersTableRequest: () -> Unit,
    onRemoveParameterRequest: (EcgReportParameter) -> Unit,
    onAddCustomParameterRequest: (EcgReportParameter) -> Unit,
) {
    // The focus requesters are remembered so the same instances survive recomposition; a new
    // FocusRequester on each pass would leave any stored reference pointing at a detached node.
    val commentsFocusRequester = remember { FocusRequester() }
    val conclusionFocusRequester = remember { FocusRequester() }
    // Focus flags that the comments and conclusion items update through their focus-changed
    // lambdas and read back as plain Booleans.
    var isCommentsWithFocus by remember { mutableStateOf(false) }
    var isConclusionWithFocus by remember { mutableStateOf(false) }
    // Visibility flags for the two info dialogs and the add-custom-parameter dialog; the header
    // items only set them to true.
    var showSuggestedParametersInfoDialog by remember { mutableStateOf(false) }
    var showOtherParametersInfoDialog by remember { mutableStateOf(false) }
    var shorAddCustomParameterDialog by remember { mutableStateOf(false) }
    // Name and value typed into the custom-parameter dialog. They live at panel level and are not
    // cleared after a submit, so reopening the dialog shows the last text typed.
    var newOtherParameterName by remember { mutableStateOf("") }
    var newOtherParameterValue by remember { mutableStateOf("") }
    // Property delegation reads State.value each time these names are used. Reading them inside
    // the grid content makes the grid recompose when the caller's state changes.
    val commentsMatchPhrases by commentsMatchPhrasesState
    val conclusionMatchPhrases by conclusionMatchPhrasesState
    val selectedSuggestedParameters by selectedSuggestedParametersState
    val selectedOthersParameters by selectedOthersParametersState

    // Adaptive(128.dp) fits as many columns as the width allows, counting the spacing: for 600dp
    // of width and 8dp spacing, (600 + 8) / (128 + 8) = 4.47, so there are 4 columns. FullLine
    // items ignore the columns and span the whole width.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(128.dp),
        modifier = modifier,
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            if (shouldShowLaudist) {
                // The laudist row exists only when shouldShowLaudist is true, which is also why
                // the comments item receives that flag to choose its top padding.
                item(span = StaggeredGridItemSpan.FullLine) {
                    laudistItem(laudistName = laudistName, laudistError = laudistError, onOpenLaudistPickerRequest = onOpenLaudistPickerRequest, onClearLaudistRequest = onClearLaudistRequest)
                }
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // Comments item. The focus callback writes into the local isCommentsWithFocus, and
                // that value is passed back in on the next recomposition.
                commentsItem(shouldShowLaudist = shouldShowLaudist, commentsFocusRequester = commentsFocusRequester, comments = comments, textFieldColors = textFieldColors, onCommentsChanged = onCommentsChanged, onOpenPhraseBankRequest = onOpenPhraseBankRequest, onDetachPhraseBankTextField = onDetachPhraseBankTextField, isCommentsWithFocus = isCommentsWithFocus, onCommentsFocusChanged = { isCommentsWithFocus = it }, commentsMatchPhrases = commentsMatchPhrases)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // Conclusion item, wired the same way as comments but with its own requester and
                // focus flag.
                conclusionItem(conclusionFocusRequester = conclusionFocusRequester, conclusion = conclusion, textFieldColors = textFieldColors, onConclusionChanged = onConclusionChanged, onOpenPhraseBankRequest = onOpenPhraseBankRequest, onDetachPhraseBankTextField = onDetachPhraseBankTextField, isConclusionWithFocus = isConclusionWithFocus, onConclusionFocusChanged = { isConclusionWithFocus = it }, conclusionMatchPhrases = conclusionMatchPhrases)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // This info item only raises showSuggestedParametersInfoDialog; nothing here
                // lowers it again.
                suggestedParametersInfoItem(onShowSuggestedParametersInfoRequest = { showSuggestedParametersInfoDialog = true })
            }
            items(suggestedParameterTypeList) { suggestedParameterType ->
                suggestedParameterItem(suggestedParameterType = suggestedParameterType, suggestedScales = suggestedScales, textFieldColors = textFieldColors, selectedParameters = selectedParameters, onParameterChanged = onParameterChanged, selectedSuggestedParameters = selectedSuggestedParameters)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // The header's add action sets the custom-dialog flag, the table request goes
                // straight to the caller, and the info action raises
                // showOtherParametersInfoDialog.
                otherParametersHeaderItem(onShowOtherParametersInfoRequest = { showOtherParametersInfoDialog = true }, onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest, onAddCustomParameterRequest = { shorAddCustomParameterDialog = true })
            }
            items(selectedOthersParameters) { otherParameter ->
                otherParameterItem(parameter = otherParameter, selectedParameters = selectedParameters, textFieldColors = textFieldColors, onParameterChanged = onParameterChanged, onRemoveParameterRequest = onRemoveParameterRequest)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // AnimatedContent animates between the two states only when the list flips between
                // empty and non-empty; adding a second item to a non-empty list changes nothing
                // here.
                AnimatedContent(targetState = selectedOthersParameters.isEmpty()) { isEmpty ->
                    selectedOthersItem(isEmpty = isEmpty)
                }
            }
        }
    )
    // The dialog is composed only while the flag is true; dismissing it, the close icon and a
    // submit all set the flag back to false.
    if (shorAddCustomParameterDialog) {
        EditParameterDialog(
            onDismissRequest = { shorAddCustomParameterDialog = false },
            additionalActions = {
                IconButton(onClick = remember { { shorAddCustomParameterDialog = false } }) {
                    // Decorative close glyph (contentDescription is null); the button's onClick
                    // alone closes the dialog.
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            },
        ) {
            // Shared by both text fields' Done actions. It sends a Custom parameter built from the
            // current name and value, then hides the dialog. There is no blank check, so an empty
            // name or value is sent as is.
            fun addOtherParameterAction() {
                onAddCustomParameterRequest(EcgReportParameter.V1.Custom(newOtherParameterName, newOtherParameterValue))
                shorAddCustomParameterDialog = false
            }

            // Setters are remembered with no keys, so each text field keeps the same onValueChange
            // instance; they write into the delegated panel-level state.
            val named = remember { { it: String -> newOtherParameterName = it } }
            val named2 = remember { { it: String -> newOtherParameterValue = it } }
            // Name field. It is single-line, so the keyboard's Done action submits the whole
            // parameter instead of adding a line break.
            OutlinedTextField(value = newOtherParameterName, onValueChange = named, modifier = Modifier.fillMaxWidth(), keyboardActions = KeyboardActions(onDone = { addOtherParameterAction() }), singleLine = true)
            // An 8dp gap separates the name field from the value field.
            Spacer(modifier = Modifier.height(8.dp))
            // Value field; its Done action submits through the same path as the name field.
            OutlinedTextField(value = newOtherParameterValue, onValueChange = named2, modifier = Modifier.fillMaxWidth(), keyboardActions = KeyboardActions(onDone = { addOtherParameterAction() }), singleLine = true)
        }
    }
}

/**
 * Stand-alone form for adding a custom parameter, shown only while showAddCustomParameterDialog is
 * true. It reports the result as a name-to-value Pair instead of an EcgReportParameter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalysisParametersRightPanelView(
    otherParameters: List<OtherParameters>,
    onReorder: (List<OtherParameters>) -> Unit,
    onTriggerUpdate: () -> Unit,
    onAddCustomParameterRequest: (Pair<String, String>) -> Unit,
) {

    // Visibility flag for the form; it starts hidden.
    var showAddCustomParameterDialog by remember { mutableStateOf(false) }

    /**
     * A panel to add a new other parameter to the analysis.
     * The panel contains a text field to enter the name of the parameter, a text field to enter the value of the parameter, and a button to add the parameter to the analysis.
     */
    if (showAddCustomParameterDialog) {
        // Remembered inside the if block, so both strings are dropped when the form leaves the
        // composition and start empty the next time it is shown.
        var newOtherParameterName by remember { mutableStateOf("") }
        var newOtherParameterValue by remember { mutableStateOf("") }

        // Builds the Pair before clearing, so the callback receives the typed text. For example,
        // name "QT" and value "0.4" send ("QT", "0.4"); then both fields are emptied and the form
        // is hidden.
        val onSubmitCustomParameterRequest = {
            onAddCustomParameterRequest(newOtherParameterName to newOtherParameterValue)
            newOtherParameterName = ""
            newOtherParameterValue = ""
            showAddCustomParameterDialog = false
        }

        // The form stacks the top bar and the input column from the top-left corner.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top bar carries the title and a close button that hides the form without
            // submitting.
            TopAppBar(
                title = {
                    Text(text = "Add Custom Parameter")
                },
                navigationIcon = {
                    IconButton(onClick = {
                        showAddCustomParameterDialog = false
                    }) {
                        // The close icon sits in the navigation slot, where a back arrow usually
                        // appears.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Icon"
                        )
                    }
                }
            )
            // Inputs and button get 16dp side padding and an 8dp gap between each element.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Single-line name field; nothing is submitted from this field.
                OutlinedTextField(
                    value = newOtherParameterName,
                    onValueChange = { newOtherParameterName = it },
                    label = { Text(text = "Parameter Name") },
                    modifier = Modifier
                        .fillMaxWidth(),
                    singleLine = true,
                    maxLines = 1
                )
                // Value field. The Enter key handler below lets a hardware keyboard submit from
                // here.
                OutlinedTextField(
                    value = newOtherParameterValue,
                    onValueChange = { newOtherParameterValue = it },
                    label = { Text(text = "Parameter Value") },
                    modifier = Modifier
                        .onKeyEvent {
                            // Enter runs the submit lambda and returns true so the field does not
                            // also handle the key; any other key returns false and is processed
                            // normally. Enter does not check for blank text, unlike the button.
                            when (it.key) {
                                Key.Enter -> {
                                    onSubmitCustomParameterRequest()
                                    true
                                }
                                else -> false
                            }
                        }
                        .fillMaxWidth(),
                    singleLine = true,
                    maxLines = 1
                )
                // Enabled only when both fields have non-whitespace text: name "  " with value "5"
                // keeps it disabled, while "HR" with "80" enables it. It is aligned to the end of
                // the column.
                TextButton(
                    onClick = onSubmitCustomParameterRequest,
                    modifier = Modifier.align(Alignment.End),
                    enabled = newOtherParameterName.isNotBlank() && newOtherParameterValue.isNotBlank(),
                ) {
                    // Button label; the submit logic lives in onSubmitCustomParameterRequest.
                    Text(text = "Add")
                }
            }
        }
    }

}

// Right-hand panel of the analysis parameters screen: an elevated card with a full-size
// column holding the section title and a box with the staggered grid of parameter
// sections and its scrollbar.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RowScope.AnalysisParametersRightPanelView(
    fonts: FontsList,
    shouldShowLaudist: Boolean,
    laudistName: String,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    comments: String,
    onCommentsChanged: (String) -> Unit,
    commentsMatchPhrasesState: State<List<String>>,
    conclusion: String,
    onConclusionChanged: (String) -> Unit,
    conclusionMatchPhrasesState: State<List<String>>,
    commentsFocusRequester: FocusRequester,
    conclusionFocusRequester: FocusRequester,
    onOpenPhraseBankRequest: (PhraseCategoryTypeEnum) -> Unit,
    onDetachPhraseBankTextField: (PhraseCategoryTypeEnum) -> Unit,
    suggestedScales: Map<SuggestedParametersTypeEnum, List<String>>,
    selectedParameters: List<SelectedParameterUiModel>,
    selectedSuggestedParametersState: State<List<SuggestedParametersTypeEnum>>,
    onParameterChanged: (SuggestedParametersTypeEnum, String) -> Unit,
    selectedOthersParametersState: State<List<OtherParameterUiModel>>,
    onOpenOtherParametersTableRequest: () -> Unit,
    onRemoveParameterRequest: (OtherParameterUiModel) -> Unit,
) {
    // Text field colours are derived from the elevated-card theme for the given fonts and shared
    // by every field in the panel.
    val textFieldColors = ECardTheme.colors.elevatedCard.textFieldColorsPrimary(fonts)
    // Remembered with no keys: the list is sorted by type once when this composable enters
    // composition and is not sorted again on later recompositions.
    val suggestedParameterTypeList = remember {
        suggestedParametersList.sortedBy { it.type }
    }
    // Delegated reads, so the grid content recomposes when the caller's phrase lists or selected
    // parameters change.
    val commentsMatchPhrases by commentsMatchPhrasesState
    val conclusionMatchPhrases by conclusionMatchPhrasesState
    val selectedSuggestedParameters by selectedSuggestedParametersState
    val selectedOthersParameters by selectedOthersParametersState

    // Local focus flags and dialog flags; the comments and conclusion views update the focus flags
    // through the lambdas passed below.
    var isCommentsWithFocus by remember { mutableStateOf(false) }
    var isConclusionWithFocus by remember { mutableStateOf(false) }
    var showSuggestedParametersInfoDialog by remember { mutableStateOf(false) }
    var showOtherParametersInfoDialog by remember { mutableStateOf(false) }
    var shorAddCustomParameterDialog by remember { mutableStateOf(false) }

    // A single grid state is shared by the grid and the scrollbar adapter, so the scrollbar always
    // shows the grid's actual scroll position.
    val staggeredScrollState = rememberSystemAwareLazyStaggeredGridState()
    // The adapter turns the staggered grid state into the form the vertical InpScrollbarView below
    // expects.
    val rememberVerticalAdapterScroll = rememberVerticalAdapterScroll(staggeredScrollState)

    // The elevated card frames the whole report panel.
    ElevatedCard {
        // Right panel: report content — title + scrollable SectionCardView blocks.
        Column(modifier = Modifier.fillMaxSize()) {
            // The title sits above the scrolling Box and stays fixed while the grid scrolls.
            SectionCardTitleView(
                title = stringResource(Res.string.report),
            )

            // The Box lets the scrollbar overlay the grid's right edge instead of taking its own
            // column.
            Box {
                // The end padding reserves the scrollbar's thickness plus 8dp, so cards never sit
                // under the scrollbar. Adaptive(180.dp) gives wider minimum columns than the 128dp
                // overload, although every item here spans the full line.
                LazyVerticalStaggeredGrid(
                    state = staggeredScrollState,
                    columns = StaggeredGridCells.Adaptive(180.dp),
                    verticalItemSpacing = 8.dp,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = inpLocalScrollbarStyle.current.thickness)
                        .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                ) {
                    // --- Comments + Conclusion (full span) ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        // The laudist section and the comments/conclusion card sit 16dp apart in
                        // one full-width column.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The laudist section is omitted entirely when shouldShowLaudist is
                            // false.
                            if (shouldShowLaudist) {
                                LaudistSectionView(
                                    laudistName = laudistName,
                                    laudistError = laudistError,
                                    onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
                                    onClearLaudistRequest = onClearLaudistRequest,
                                )
                            }
                            // One card holds both comments and conclusion. The focus flags are
                            // written back through the lambdas and passed in again as values on
                            // the next recomposition.
                            FlatCardSectionView(
                                commentsFocusRequester = commentsFocusRequester,
                                comments = comments,
                                textFieldColors = textFieldColors,
                                onCommentsChanged = onCommentsChanged,
                                onOpenPhraseBankRequest = onOpenPhraseBankRequest,
                                onDetachPhraseBankTextField = onDetachPhraseBankTextField,
                                isCommentsWithFocus = isCommentsWithFocus,
                                onCommentsFocusChanged = { isCommentsWithFocus = it },
                                commentsMatchPhrases = commentsMatchPhrases,
                                conclusionFocusRequester = conclusionFocusRequester,
                                conclusion = conclusion,
                                onConclusionChanged = onConclusionChanged,
                                isConclusionWithFocus = isConclusionWithFocus,
                                onConclusionFocusChanged = { isConclusionWithFocus = it },
                                conclusionMatchPhrases = conclusionMatchPhrases,
                            )
                        }
                    }

                    // --- Suggested parameters card ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        // The card's info icon raises showSuggestedParametersInfoDialog; className
                        // is passed as a fixed identifier string.
                        SectionCardView(
                            title = stringResource(Res.string.suggested_parameters),
                            infoIconRequest = { showSuggestedParametersInfoDialog = true },
                            className = "AnalysisTwoColsOrStackedLayout#SuggestedParams",
                        ) {
                            // maxLines = 2 stops the FlowRow after two rows; suggested parameter
                            // views that would start a third row are not shown.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                maxLines = 2,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // Walks the types in sorted order, so the views appear in a stable
                                // order regardless of the map's order.
                                suggestedParameterTypeList.forEach { type ->
                                    val availableValues = suggestedScales[type]
                                    // Skips a type whose scale list is missing or empty. For
                                    // example, a type with no key in suggestedScales gets null and
                                    // no view, and so does one mapped to an empty list.
                                    if (!availableValues.isNullOrEmpty()) {
                                        // Passes the full selection lists so each view can find
                                        // its own current value.
                                        SuggestedParameterView(
                                            type,
                                            availableValues,
                                            selectedParameters,
                                            onParameterChanged,
                                            selectedSuggestedParameters,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // --- Other parameters card ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        // Header actions: "add" raises the custom-parameter flag, and "all
                        // parameters" hands off to the caller to open the table.
                        SectionCardView(
                            title = stringResource(Res.string.other_parameters),
                            infoIconRequest = { showOtherParametersInfoDialog = true },
                            actions = {
                                TextLinkView(
                                    title = stringResource(Res.string.add),
                                    onClick = { shorAddCustomParameterDialog = true }
                                )

                                TextLinkPrimaryView(
                                    title = stringResource(Res.string.all_parameters),
                                    onClick = onOpenOtherParametersTableRequest,
                                )
                            },
                            className = "AnalysisTwoColsOrStackedLayout#OtherParams",
                        ) {
                            // One view per selected other parameter, in the caller's list order.
                            // Delete requests go straight to the caller, which must remove the
                            // item from selectedOthersParametersState.
                            selectedOthersParameters.forEach {
                                StandardParameterView(
                                    it,
                                    onDeleteRequest = onRemoveParameterRequest
                                )
                            }
                        }
                    }
                }

                // Scroll indicator
                InpScrollbarView(
                    adapter = rememberVerticalAdapterScroll,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    isVertical = true,
                )
            }
        }
    }
}

// Accessors for the text field state of the add-custom-parameter dialog.
private fun readNewOtherParameterName(
    newOtherParameterName: MutableState<String>,
): String {
    // A plain read of the MutableState. When it is called during composition, the read subscribes
    // the caller to later changes.
    return newOtherParameterName.value
}

/**
 * Writing .value invalidates every composition that read this state, so the dialog's fields
 * update.
 */
private fun writeNewOtherParameterName(
    newOtherParameterName: MutableState<String>,
    value: String,
) {
    newOtherParameterName.value = value
}

private fun readNewOtherParameterValue(
    newOtherParameterValue: MutableState<String>,
): String {
    // Same plain read as readNewOtherParameterName, but for the value field's state.
    return newOtherParameterValue.value
}

private fun writeNewOtherParameterValue(
    newOtherParameterValue: MutableState<String>,
    value: String,
) {
    // Same invalidation as writeNewOtherParameterName, for the value field.
    newOtherParameterValue.value = value
}

/**
 * Puts the add-custom-parameter dialog content on a Surface, handing over the dialog flag, the
 * submit callback and both text states unchanged.
 */
@Composable
private fun AddCustomParameterDialogSurface(
    shorAddCustomParameterDialog: MutableState<Boolean>,
    onAddCustomParameterRequest: (String) -> Unit,
    newOtherParameterName: MutableState<String>,
    newOtherParameterValue: MutableState<String>,
) {
    // The medium shape from the theme gives the dialog body its rounded corners and background.
    Surface(shape = MaterialTheme.shapes.medium) {
        // The MutableState objects are passed rather than their values, so the content can read
        // and write the flag and the text directly.
        AnalysisParametersRightPanelViewLambda37_0(
            shorAddCustomParameterDialog,
            onAddCustomParameterRequest,
            newOtherParameterName,
            newOtherParameterValue,
        )
    }
}

@Composable
private fun polarityTitle(
    it: TPolarityEcgReport,
): String {
    // Returns the plain text of the polarity's title, for use as a display string.
    return it.title.text
}

private fun onPolaritySelected(
    onSuggestedParameterChanged: (String) -> Unit,
    it: TPolarityEcgReport,
) {
    // Reports the constant's name. The polarity dropdown in SuggestedParameterViewItem reports
    // ordinal.toString() instead.
    onSuggestedParameterChanged(it.name)
}

private fun onSymmetrySelected(
    onSuggestedParameterChanged: (String) -> Unit,
    it: TSymmetryEcgReport,
) {
    // Reports toString() of the symmetry constant.
    onSuggestedParameterChanged(it.toString())
}

/**
 * Draws the input for one suggested parameter: a dropdown for T polarity and for T symmetry, and a
 * decimal text field for every other type. Its size follows scale: with scale = 24.dp, the label
 * is 34dp tall and the control is 120dp wide.
 */
@Composable
fun SuggestedParameterViewItem(
    modifier: Modifier,
    parameterType: EcgReportParameterType,
    value: String,
    unit: String,
    scale: Dp,
    color: Long,
    textFieldColors: TextFieldColors,
    onSuggestedParameterChanged: (String) -> Unit,
) {
    // The label height is scale plus 10dp and is shared by all three branches.
    val labelHeight = scale + 10.dp
    // Color(Long) reads the number as a packed ARGB value, so the alpha must be in the top byte.
    val contentColor = Color(color)

    when (parameterType) {
        // T polarity is shown as a dropdown over every TPolarityEcgReport entry.
        EcgReportParameterType.T_POLARITY -> {
            // The annotation object turns the stored string into the current entry and supplies
            // its annotation text for the tooltip.
            val annotTPolarity = parameterType.getAnnotation()
            // A blank value is replaced by NORMAL's name before the lookup. The result is
            // remembered with value as key, so the lookup runs again only when the value changes.
            val currentPolarity = remember(value) {
                annotTPolarity.valueFromOrdinal(value.ifBlank { TPolarityEcgReport.NORMAL.name })
            }
            // The dropdown is five times scale wide, the same as the other branches.
            val genericListModifier =
                Modifier.width(scale * 5)
            // The label is pinned to labelHeight, with a 4dp start inset.
            val genericListLabelModifier =
                Modifier.heightIn(labelHeight, labelHeight).padding(bottom = 0.dp, start = 4.dp)

            // The tooltip shows the current polarity's annotation text.
            InpTooltipView(
                contentDescription = "annotation: " + currentPolarity.annotation,
            ) {
                // A selection reports the entry's ordinal as a string; picking the entry at index
                // 2 sends "2".
                GenericListDropdownMenu(
                    modifier = genericListModifier,
                    labelModifier = genericListLabelModifier,
                    contentColor = contentColor,
                    value = currentPolarity,
                    items = TPolarityEcgReport.entries,
                    getItemText = { it.getTitle().text },
                    onItemSelected = { onSuggestedParameterChanged(it.ordinal.toString()) },
                )
            }
        }

        // T symmetry also uses a dropdown, but its value is first parsed as a number.
        EcgReportParameterType.T_SYMMETRY -> {
            val annotTSymmetry = parameterType.getAnnotation()
            // Text that is not an integer, including the empty string, becomes null.
            val symmetryOrdinal = value.toIntOrNull()
            // Both null and NOT_CHECKED display as ASYMMETRY. For example, "" and NOT_CHECKED's
            // ordinal both show ASYMMETRY, while any other integer passes through unchanged.
            val displayedValue = if (symmetryOrdinal == null || symmetryOrdinal == TSymmetryEcgReport.NOT_CHECKED.ordinal) {
                TSymmetryEcgReport.ASYMMETRY.ordinal.toString()
            } else {
                symmetryOrdinal.toString()
            }
            // Remembered with displayedValue as key, so values that map to the same display share
            // one lookup.
            val currentSymmetry = remember(displayedValue) {
                annotTSymmetry.valueFromOrdinal(displayedValue)
            }
            // The symmetry dropdown uses the same width and label sizing as the polarity one.
            val genericListModifier = Modifier.width(scale * 5)
            val genericListLabelModifier = Modifier.heightIn(labelHeight, labelHeight)
                .padding(start = 4.dp, bottom = 0.dp)
            // The tooltip shows the annotation of the symmetry being displayed, which can be the
            // ASYMMETRY fallback rather than the stored value.
            InpTooltipView(
                contentDescription = "annotation: " + currentSymmetry.annotation,
            ) {
                // As with polarity, a selection sends the ordinal as a string, so NOT_CHECKED can
                // be sent if the user picks it.
                GenericListDropdownMenu(
                    modifier = genericListModifier,
                    labelModifier = genericListLabelModifier,
                    contentColor = contentColor,
                    value = currentSymmetry,
                    items = TSymmetryEcgReport.entries,
                    getItemText = { it.getTitle().text },
                    onItemSelected = { onSuggestedParameterChanged(it.ordinal.toString()) },
                )
            }
        }

        else -> {
            // The field is pinned to labelHeight tall and five times scale wide.
            val finalModifier =
                Modifier.height(labelHeight).width(scale * 5)

            // The caller's modifier comes first and the fixed size second. The field shows value
            // as given and sends each edit straight to the caller.
            OutlinedTextField(
                modifier = modifier.then(finalModifier),
                value = value,
                onValueChange = onSuggestedParameterChanged,
                trailingIcon = {
                    if (value.isNotBlank()) {
                        // The clear icon exists only for non-blank values; clicking it sends the
                        // empty string.
                        InpTooltipView(
                            contentDescription = stringResource(Res.string.clear_text_field_icon_description),
                        ) {
                            Icon(
                                modifier = Modifier.clip(CircleShape).size(18.dp).clickable {
                                    // Sending "" instead of removing the parameter leaves it
                                    // selected with a blank value.
                                    onSuggestedParameterChanged("")
                                },
                                imageVector = Icons.Default.Clear,
                                contentDescription = null,
                            )
                        }
                    }
                },
                leadingIcon = {
                    if (unit.isNotBlank()) {
                        // A non-blank unit appears as a small leading label, for example "ms"
                        // before the number.
                        Text(
                            text = unit,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                singleLine = true,
                placeholder = {
                    Text(
                        modifier = Modifier.heightIn(labelHeight, labelHeight),
                        text = parameterType.getTitle(),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                isError = parameterType.isWithinValidRange(value).not(),
                colors = textFieldColors,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = MaterialTheme.shapes.small,
                textStyle = TextStyle.Default.copy(
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    color = contentColor.makeReadable(),
                ),
            )
        }
    }
}

// Row for an "other" parameter the user selected: a text field whose label is the
// parameter title, with the unit as suffix and a delete icon as trailing icon.
@Composable
private fun SelectedOtherParameterViewItem(
    modifier: Modifier,
    parameter: EcgReportParameter,
    textFieldColors: TextFieldColors,
    onOtherParameterChanged: (EcgReportParameter) -> Unit,
    onRemoveOtherParameterRequest: () -> Unit,
) {
    // Label is clamped to a single line of labelSmall text
    val labelHeight = with(LocalDensity.current) {
        // Converts the labelSmall line height from sp to dp using the current density and font
        // scale, so the label height tracks the user's text size setting.
        MaterialTheme.typography.labelSmall.lineHeight.toDp()
    }

    // Keyed on the whole parameter. A null reference or a null unit gives "", which hides the
    // suffix.
    val unitText = remember(parameter) {
        parameter.reference?.unit.orEmpty()
    }

    // The field shows only the value the caller passes back. Each keystroke sends a copy of the
    // parameter with the new value, so the text does not change until the caller updates the
    // parameter.
    TextField(
        value = parameter.value,
        onValueChange = { onOtherParameterChanged(parameter.copy(value = it)) },
        modifier = modifier,
        label = {
            Text(
                text = parameter.getTitle(),
                modifier = Modifier.heightIn(labelHeight, labelHeight),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        },
        suffix = {
            if (unitText.isNotBlank()) {
                // The unit appears after the typed value, and only when it has non-blank text.
                Text(
                    text = unitText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        trailingIcon = {
            InpTooltipView(
                contentDescription = stringResource(Res.string.delete_icon_description)
            ) {
                // The delete icon is clipped to a circle so its click ripple stays round. A click
                // calls the caller's remove callback directly, without asking for confirmation.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier
                        .clip(CircleShape)
                        .size(18.dp)
                        .clickable(onClick = onRemoveOtherParameterRequest)
                )
            }
        },
        colors = textFieldColors,
    )
}
