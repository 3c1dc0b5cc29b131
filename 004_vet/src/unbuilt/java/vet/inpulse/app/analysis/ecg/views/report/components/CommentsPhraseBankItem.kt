/*
 * Shows the report's comments field as a phrase-bank text area inside a lazy staggered grid cell.
 * The caller owns the text, the focus requester and a shared focus flag, and this code writes that
 * flag on every focus change. Edits go back through onCommentsChanged, while the text area's
 * phrase-bank open and detach events are passed to the caller's handlers tagged with
 * PhraseUsage.COMMENTS, so one handler can serve several fields.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.comments_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.core.models.phraseBank.PhraseBankItem

@Composable
internal fun CommentsPhraseBankItem(
    item: LazyStaggeredGridItemScope,
    commentsFocusRequester: FocusRequester,
    matchPhrases: List<PhraseBankItem>,
    comments: String,
    textFieldColors: TextFieldColors,
    onCommentsChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onDetachPhraseBankTextField: (PhraseUsage) -> Unit,
    isCommentsWithFocus: MutableState<Boolean>
) = with(item) {
    // The body runs with the grid item scope as receiver; the focus callback is remembered with no
    // key, so one lambda instance is reused across recompositions.
    LazyPhraseBankTextAreaView(
        modifier = Modifier
            .focusRequester(commentsFocusRequester)
            .onFocusChanged(remember {
                { focusState: FocusState ->
                    isCommentsWithFocus.value = focusState.hasFocus
                }
            }),
        matchTerms = matchPhrases,
        label = stringResource(Res.string.comments_text),
        value = comments,
        onValueChange = onCommentsChanged,
        onOpenPhraseBankRequest = remember(onOpenPhraseBankRequest) {
            {
                // The wrapper is remembered keyed on the caller's handler, so it is rebuilt only
                // when that handler changes; the COMMENTS tag tells the shared handler which field
                // asked.
                onOpenPhraseBankRequest(PhraseUsage.COMMENTS)
            }
        },
        onDetachPhraseBankTextField = remember(onDetachPhraseBankTextField) {
            {
                // The detach request uses the same keyed wrapping and the same COMMENTS tag.
                onDetachPhraseBankTextField(PhraseUsage.COMMENTS)
            }
        },
        colors = textFieldColors
    )
}
