/*
 * Adds the ECG report's analysis-parameter entries to a lazy staggered grid, with one helper per
 * section that emits either a single full-line item or a counted block of items. The grid lists
 * items in the order they are added, so the call sequence in addAnalysisParametersItems fixes the
 * on-screen order. Focus flags, dialog flags and the selected-parameter map are MutableState
 * objects passed in by the caller: these helpers only read them or forward them. fixedWindowButton
 * is the only plain composable here, because it is invoked from inside an item's content rather
 * than while items are being added.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.laudist
import zalnenex.app.generated.resources.open_comments_and_conclusion_fixed_window
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Lazy staggered grid items of the report's parameter panel: the laudist selector,
// the fixed-window button, the comments and conclusion fields, and the suggested
// and other parameter lists.
private fun LazyStaggeredGridScope.addAnalysisParametersItems(
    shouldShowLaudist: Boolean,
    laudistName: String?,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    onOpenFixedWindow: () -> Unit,
    suggestedParameterTypeList: List<ParameterType>,
    commentsFocusRequester: FocusRequester,
    comments: String?,
    matchPhrases: List<PhraseHintViewModel>,
    textFieldColors: TextFieldColors,
    onCommentsChanged: (value: String) -> Unit,
    onOpenPhraseBankRequest: (phraseType: PhraseBankType) -> Unit,
    isCommentsWithFocus: MutableState<Boolean>,
    conclusionFocusRequester: FocusRequester,
    conclusion: String?,
    onConclusionChanged: (value: String) -> Unit,
    isConclusionWithFocus: MutableState<Boolean>,
    showSuggestedParametersInfoDialog: MutableState<Boolean>,
    suggestedScales: Map<ParameterType, ParameterValue<String>>,
    selectedParameters: Map<ParameterType, MutableState<ParameterValue<String>>>,
    onParameterChanged: (ParameterType, ParameterValue<String>) -> Unit,
    selectedSuggestedParameters: State<List<EcgReportParameter>>,
    showOtherParametersInfoDialog: MutableState<Boolean>,
    onOpenOtherParametersTableRequest: () -> Unit,
    shorAddCustomParameterDialog: MutableState<Boolean>,
    selectedOthersParameters: State<List<EcgReportParameter>>,
    onRemoveParameterRequest: (ParameterType) -> Unit
) {
    // When the flag is false, no laudist item and no placeholder are added, so the comments field
    // becomes the first entry.
    if (shouldShowLaudist) {
        laudistItem(laudistName, laudistError, onOpenLaudistPickerRequest, onClearLaudistRequest)
    }

    // The platform is checked while items are being added, so on any non-desktop platform the
    // fixed-window row is left out entirely.
    if (NativePlatform.current is KotlinPlatform.Desktop) {
        fixedWindowItem(onOpenFixedWindow)
    }

    // Comments and conclusion share the phrase hint list and the phrase bank callback. Each keeps
    // its own focus requester and focus flag, so their focus is tracked separately.
    commentsItem(commentsFocusRequester, matchPhrases, comments, textFieldColors, onCommentsChanged, onOpenPhraseBankRequest, isCommentsWithFocus)

    conclusionItem(conclusionFocusRequester, matchPhrases, conclusion, textFieldColors, onConclusionChanged, onOpenPhraseBankRequest, isConclusionWithFocus)

    suggestedParametersInfoItem(showSuggestedParametersInfoDialog)

    // The count equals the list size, and suggestedItemContent returns the lambda run for each
    // index. For example, three suggested types give three grid items with indices 0 to 2.
    items(
        count = suggestedParameterTypeList.size,
        itemContent = suggestedItemContent(
            suggestedParameterTypeList = suggestedParameterTypeList,
            suggestedScales = suggestedScales,
            textFieldColors = textFieldColors,
            selectedParameters = selectedParameters,
            onParameterChanged = onParameterChanged,
            selectedSuggestedParameters = selectedSuggestedParameters
        )
    )

    otherParametersItem(showOtherParametersInfoDialog, onOpenOtherParametersTableRequest, shorAddCustomParameterDialog)

    // The list is read once, so the item count and the content builder below both use the same
    // snapshot of it.
    val selectedOthers = selectedOthersParameters.value
    items(
        count = selectedOthers.size,
        itemContent = selectedItemContent(
            selectedOthers = selectedOthers,
            selectedParameters = selectedParameters,
            textFieldColors = textFieldColors,
            onParameterChanged = onParameterChanged,
            onRemoveParameterRequest = onRemoveParameterRequest
        )
    )

    // This header item is added after the selected items, so it appears below them in the grid.
    selectedOthersHeaderItem(selectedOthersParameters)
}

private fun LazyStaggeredGridScope.laudistItem(
    laudistName: String?,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
) {
    // FullLine makes the selector span every lane of the staggered grid rather than one column.
    item(span = StaggeredGridItemSpan.FullLine) {
        // A null name is shown as an empty field. The trailing icon routes to the clear callback,
        // and tapping the field opens the picker.
        SelectorField(
            modifier = Modifier.fillMaxWidth(),
            value = laudistName ?: "",
            error = laudistError,
            label = stringResource(Res.string.laudist),
            onClick = onOpenLaudistPickerRequest,
            onTrailingIconClick = onClearLaudistRequest
        )
    }
}

private fun LazyStaggeredGridScope.fixedWindowItem(
    onOpenFixedWindow: () -> Unit,
) {
    item(span = StaggeredGridItemSpan.FullLine) {
        // Arrangement.End pushes the single button to the right edge of the full-width row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            InpTooltipView(text = stringResource(Res.string.open_comments_and_conclusion_fixed_window)) {
                fixedWindowButton(onOpenFixedWindow)
            }
        }
    }
}

@Composable
private fun fixedWindowButton(onOpenFixedWindow: () -> Unit) {
    // wrapContentWidth keeps the button at its own size, so the Row's End arrangement can place
    // it.
    IconButton(
        modifier = Modifier.wrapContentWidth(),
        onClick = onOpenFixedWindow,
        content = fixedWindowIconContent()
    )
}
