/*
 * Shows the report's conclusion field as a phrase-bank text area inside a lazy staggered grid
 * cell. The caller supplies the text, the matching phrases, the focus requester and a mutable
 * focus flag that is kept in step with the field's focus state. Phrase-bank open and detach events
 * are passed to the caller's handlers with PhraseUsage.CONCLUSION, so handlers shared with other
 * fields know which one triggered them.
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
import zalnenex.app.generated.resources.conclusion
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.core.models.phraseBank.PhraseBankItem

@Composable
internal fun ConclusionPhraseBankItem(
    item: LazyStaggeredGridItemScope,
    conclusionFocusRequester: FocusRequester,
    matchPhrases: List<PhraseBankItem>,
    conclusion: String,
    textFieldColors: TextFieldColors,
    onConclusionChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit,
    onDetachPhraseBankTextField: (PhraseUsage) -> Unit,
    isConclusionWithFocus: MutableState<Boolean>
) = with(item) {
    // The requester lets outside code move focus here; the focus listener is remembered without a
    // key, so it is created once and then reused.
    LazyPhraseBankTextAreaView(
        modifier = Modifier
            .focusRequester(conclusionFocusRequester)
            .onFocusChanged(remember {
                { focusState: FocusState ->
                    isConclusionWithFocus.value = focusState.hasFocus
                }
            }),
        matchTerms = matchPhrases,
        label = stringResource(Res.string.conclusion),
        value = conclusion,
        onValueChange = onConclusionChanged,
        onOpenPhraseBankRequest = remember(onOpenPhraseBankRequest) {
            {
                // Remembered with the handler as key: a new wrapper appears only when the handler
                // itself changes, and it always passes CONCLUSION.
                onOpenPhraseBankRequest(PhraseUsage.CONCLUSION)
            }
        },
        onDetachPhraseBankTextField = remember(onDetachPhraseBankTextField) {
            {
                // Detach follows the same pattern, tagged CONCLUSION.
                onDetachPhraseBankTextField(PhraseUsage.CONCLUSION)
            }
        },
        colors = textFieldColors
    )
}
