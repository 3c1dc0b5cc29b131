/*
 * Shows a fixed-size report text field that suggests phrases from a phrase bank and has a book
 * button for opening the full bank. It passes the text, colors and change callback straight to the
 * shared phrase-bank text area. The button reports back which phrase usage this field belongs to.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.FeatherIcons
import compose.icons.feathericons.Book
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.open_phrase_bank
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.toV2

@Composable
fun ReportTextAreaView(
    modifier: Modifier,
    phraseUsage: PhraseUsage,
    matchPhrases: List<PhraseBankItem> = emptyList(),
    label: String,
    value: String,
    textFieldColors: TextFieldColors,
    onValueChanged: (String) -> Unit,
    onOpenPhraseBankRequest: (PhraseUsage) -> Unit = { _ -> },
) {
    // The height is fixed at 148 dp and input is capped at five lines. Matching phrases are
    // converted with toV2 on each recomposition.
    PhraseBankTextAreaView(
        modifier = modifier
            .fillMaxWidth()
            .height(148.dp),
        value = value,
        matchPhrases = matchPhrases.map { it.toV2() },
        label = label,
        maxLines = 5,
        textFieldColors = textFieldColors,
        trailingIcon = {
            InpTooltipView(
                contentDescription = stringResource(Res.string.open_phrase_bank)
            ) {
                // Passes this field's own phraseUsage, so one handler can serve several report
                // fields.
                IconButton(
                    onClick = { onOpenPhraseBankRequest(phraseUsage) },
                ) {
                    // The accessible label goes to the tooltip wrapper instead.
                    Icon(FeatherIcons.Book, contentDescription = null)
                }
            }
        },
        onValueChanged = onValueChanged,
    )
}
