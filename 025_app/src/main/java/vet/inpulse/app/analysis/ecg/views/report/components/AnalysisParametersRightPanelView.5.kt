package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_parameter
import zalnenex.app.generated.resources.comments_text
import zalnenex.app.generated.resources.laudist
import zalnenex.app.generated.resources.other_parameters
import zalnenex.app.generated.resources.others_parameters_tooltip
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.SelectorField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel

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
        Text(
            text = stringResource(Res.string.other_parameters),
            style = MaterialTheme.typography.titleSmall,
        )
        InpTooltipView(
            tooltipText = stringResource(Res.string.others_parameters_tooltip),
            tooltipContent = { OtherParametersInfoTooltipContent(showOtherParametersInfoDialog) },
        )
    }
    // The two add buttons share the add_parameter tooltip text; one opens the other-parameters
    // table, the other flips shorAddCustomParameterDialog to show the custom parameter dialog.
    InpTooltipView(
        tooltipText = stringResource(Res.string.add_parameter),
        tooltipContent = { AddOtherParameterTooltipContent(onOpenOtherParametersTableRequest) },
    )
    InpTooltipView(
        tooltipText = stringResource(Res.string.add_parameter),
        tooltipContent = { AddCustomParameterTooltipContent(shorAddCustomParameterDialog) },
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
    // A null laudistName is shown as an empty selector rather than failing; clearing and picking
    // are both delegated to the caller.
    SelectorField(
        modifier = Modifier.fillMaxWidth(),
        text = laudistName.orEmpty(),
        error = laudistError,
        label = stringResource(Res.string.laudist),
        onSelectorTap = onOpenLaudistPickerRequest,
        onClearData = onClearLaudistRequest,
    )
}

/**
 * Runs in the staggered grid item scope so the text area can be laid out as a grid item.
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
    // Without the laudist field above it, the comments area gets 8dp of top spacing; with it, the
    // selector field already sits above, so no extra gap is added.
    val topPadding = if (shouldShowLaudist) 0.dp else 8.dp
    // The focus callback is remembered once so the modifier chain gets the same lambda on every
    // recomposition; it writes focus changes into isCommentsWithFocus, which is read outside this
    // field.
    val onFocusChange = remember { { focusState: FocusState ->
        CommentsFocusChanged(isCommentsWithFocus, focusState)
    } }
    // Padding comes before focusRequester and onFocusChanged so the spacing is outside the focus
    // target; all three apply to the text area passed below.
    val focusModifier = Modifier.padding(top = topPadding).focusRequester(commentsFocusRequester).onFocusChanged(onFocusChange)
    val commentsOptions = phrasesMatchingComments(commentsMatchPhrases)
    // Both phrase bank callbacks are fixed to PhraseLabel.COMMENTS here and remembered per caller
    // lambda, so the text area only reopens or detaches the comments phrase list.
    LazyPhraseBankTextAreaView(
        scope = scope,
        modifier = focusModifier,
        phrases = commentsOptions,
        label = stringResource(Res.string.comments_text),
        comments = comments,
        colors = textFieldColors,
        onCommentsChanged = onCommentsChanged,
        onOpenPhraseBankRequest = remember(onOpenPhraseBankRequest) {{ onOpenPhraseBankRequest(PhraseLabel.COMMENTS) }},
        onDetachPhraseBankTextField = remember(onDetachPhraseBankTextField) {{ onDetachPhraseBankTextField(PhraseLabel.COMMENTS) }},
    )
}

//endregion
