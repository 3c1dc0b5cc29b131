package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType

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
    val commentsFocusRequester = remember { FocusRequester() }
    val conclusionFocusRequester = remember { FocusRequester() }
    var isCommentsWithFocus by remember { mutableStateOf(false) }
    var isConclusionWithFocus by remember { mutableStateOf(false) }
    var showSuggestedParametersInfoDialog by remember { mutableStateOf(false) }
    var showOtherParametersInfoDialog by remember { mutableStateOf(false) }
    var shorAddCustomParameterDialog by remember { mutableStateOf(false) }
    var newOtherParameterName by remember { mutableStateOf("") }
    var newOtherParameterValue by remember { mutableStateOf("") }
    // These delegates read the State objects here, so a change to any of them recomposes this
    // panel and rebuilds the grid content.
    val commentsMatchPhrases by commentsMatchPhrasesState
    val conclusionMatchPhrases by conclusionMatchPhrasesState
    val selectedSuggestedParameters by selectedSuggestedParametersState
    val selectedOthersParameters by selectedOthersParametersState

    // Adaptive(128.dp) fits as many columns of at least 128 dp as the width allows; with a 300 dp
    // width and 8 dp spacing that gives two columns, while FullLine items always span every
    // column.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(128.dp),
        modifier = modifier,
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            if (shouldShowLaudist) {
                // The laudist row is left out entirely when hidden rather than rendered empty, so
                // the comments row becomes the first item.
                item(span = StaggeredGridItemSpan.FullLine) {
                    laudistItem(laudistName = laudistName, laudistError = laudistError, onOpenLaudistPickerRequest = onOpenLaudistPickerRequest, onClearLaudistRequest = onClearLaudistRequest)
                }
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // The focus requester is created once per composition of this panel and passed
                // down, so the phrase bank callbacks can target the comments field by the same
                // instance every time.
                commentsItem(shouldShowLaudist = shouldShowLaudist, commentsFocusRequester = commentsFocusRequester, comments = comments, textFieldColors = textFieldColors, onCommentsChanged = onCommentsChanged, onOpenPhraseBankRequest = onOpenPhraseBankRequest, onDetachPhraseBankTextField = onDetachPhraseBankTextField, isCommentsWithFocus = isCommentsWithFocus, onCommentsFocusChanged = { isCommentsWithFocus = it }, commentsMatchPhrases = commentsMatchPhrases)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // Conclusion gets its own requester and focus flag, so the phrase bank can tell
                // the two text fields apart.
                conclusionItem(conclusionFocusRequester = conclusionFocusRequester, conclusion = conclusion, textFieldColors = textFieldColors, onConclusionChanged = onConclusionChanged, onOpenPhraseBankRequest = onOpenPhraseBankRequest, onDetachPhraseBankTextField = onDetachPhraseBankTextField, isConclusionWithFocus = isConclusionWithFocus, onConclusionFocusChanged = { isConclusionWithFocus = it }, conclusionMatchPhrases = conclusionMatchPhrases)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // Opening the info dialogs only sets local flags here.
                suggestedParametersInfoItem(onShowSuggestedParametersInfoRequest = { showSuggestedParametersInfoDialog = true })
            }
            items(suggestedParameterTypeList) { suggestedParameterType ->
                suggestedParameterItem(suggestedParameterType = suggestedParameterType, suggestedScales = suggestedScales, textFieldColors = textFieldColors, selectedParameters = selectedParameters, onParameterChanged = onParameterChanged, selectedSuggestedParameters = selectedSuggestedParameters)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                otherParametersHeaderItem(onShowOtherParametersInfoRequest = { showOtherParametersInfoDialog = true }, onOpenOtherParametersTableRequest = onOpenOtherParametersTableRequest, onAddCustomParameterRequest = { shorAddCustomParameterDialog = true })
            }
            items(selectedOthersParameters) { otherParameter ->
                otherParameterItem(parameter = otherParameter, selectedParameters = selectedParameters, textFieldColors = textFieldColors, onParameterChanged = onParameterChanged, onRemoveParameterRequest = onRemoveParameterRequest)
            }
            item(span = StaggeredGridItemSpan.FullLine) {
                // The empty flag, not the list itself, is the animated target, so the transition
                // runs only when the list goes from empty to non-empty or back, not on every added
                // or removed parameter.
                AnimatedContent(targetState = selectedOthersParameters.isEmpty()) { isEmpty ->
                    selectedOthersItem(isEmpty = isEmpty)
                }
            }
        }
    )
    // The dialog sits outside the grid, so it does not scroll with the items, and it shows only
    // while this flag is true; the header's add action sets it and dismiss, the close icon or Done
    // clears it.
    if (shorAddCustomParameterDialog) {
        EditParameterDialog(
            onDismissRequest = { shorAddCustomParameterDialog = false },
            additionalActions = {
                IconButton(onClick = remember { { shorAddCustomParameterDialog = false } }) {
                    // The icon has no content description, so accessibility services get no label
                    // for it.
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            },
        ) {
            // Both fields submit through this one action, so pressing Done in either the name or
            // the value field adds the parameter with whatever both fields hold at that moment,
            // including empty strings.
            fun addOtherParameterAction() {
                onAddCustomParameterRequest(EcgReportParameter.V1.Custom(newOtherParameterName, newOtherParameterValue))
                // Only the dialog flag is reset; the typed name and value stay in state, so
                // reopening the dialog shows the last entered text.
                shorAddCustomParameterDialog = false
            }

            // Both setters are remembered once so the text fields get a stable onValueChange
            // lambda across recompositions; they write the outer state, so the fields still show
            // the latest text.
            val named = remember { { it: String -> newOtherParameterName = it } }
            val named2 = remember { { it: String -> newOtherParameterValue = it } }
            OutlinedTextField(value = newOtherParameterName, onValueChange = named, modifier = Modifier.fillMaxWidth(), keyboardActions = KeyboardActions(onDone = { addOtherParameterAction() }), singleLine = true)
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(value = newOtherParameterValue, onValueChange = named2, modifier = Modifier.fillMaxWidth(), keyboardActions = KeyboardActions(onDone = { addOtherParameterAction() }), singleLine = true)
        }
    }
}
