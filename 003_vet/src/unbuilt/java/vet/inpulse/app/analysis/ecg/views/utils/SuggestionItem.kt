/*
 * Draws one row of a lazy list of phrase-bank suggestions and highlights the row whose index
 * matches the shared selected-suggestion state. The list, the current text field value and the
 * states for auto-complete, selection and composition are given once at construction. The instance
 * is then called once per index as lazy item content. Tapping a row runs a handler built by
 * inlineAutoCompleteClick from those same values, so every row acts on the same text field and
 * state holders.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.phraseBank.PhraseBankItem

internal class SuggestionItem(
    private val items: List<PhraseBankItem>,
    private val autoCompleteState: State<InlineAutoComplete?>,
    private val textFieldValue: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val selectedSuggestionIndex: MutableState<Int>,
    private val selection: MutableState<TextRange>,
    private val composition: MutableState<TextRange?>
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The function type requires the LazyItemScope receiver, but the body never uses it.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val suggestion = items[index]
        // At most one row is highlighted; an index that matches no item, such as -1, highlights
        // none.
        val selected = index == selectedSuggestionIndex.value
        // Selected rows use the primary container colour pair and other rows the surface pair, so
        // the icon and text keep contrast with their background.
        val backgroundColor =
            if (selected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        val foregroundColor =
            if (selected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        val itemModifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
        // The handler is kept across recompositions and rebuilt only when one of these four keys
        // changes; selection and composition are passed as state holders rather than used as keys.
        val click =
            remember(
                autoCompleteState,
                textFieldValue,
                onValueChange,
                suggestion
            ) {
                inlineAutoCompleteClick(
                    suggestion = suggestion,
                    textFieldValue = textFieldValue,
                    onValueChange = onValueChange,
                    autoCompleteState = autoCompleteState,
                    selection = selection,
                    composition = composition
                )
            }
        // The background is set before clickable and padding, so the highlight fills the whole
        // padded row.
        Row(
            modifier = itemModifier
                .clickable(onClick = click)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so it has no content description.
            Icon(
                imageVector = Icons.Outlined.LocalOffer,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = foregroundColor
            )
            // Only V1 items add text; for any other item type the row shows just the icon.
            when (suggestion) {
                is PhraseBankItem.V1 -> {
                    Text(
                        text = suggestion.tag ?: "",
                        color = foregroundColor,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        text = suggestion.phrase,
                        modifier = Modifier.weight(1f),
                        color = foregroundColor,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
