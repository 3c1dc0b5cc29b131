/*
 * Renders one entry of an autocomplete suggestion list as a Material 3 dropdown menu item. The
 * class is itself the lazy-item content function: the list calls it with an index, and it reads
 * the matching phrase-bank entry. It highlights the entry when that index equals the shared
 * selected-suggestion state. A click hands the shared text value, selection, composition and
 * cancellation states to SuggestionItemClick. SuggestionItemText and SuggestionItemLeading draw
 * the text and the leading icon.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Content of one entry of the suggestion list, highlighted when it is the selected suggestion.
class SuggestionItemContent(
    private val suggestions: List<Any>,
    private val autoCompleteState: State<AutoCompleteState>,
    private val value: State<TextFieldValue>,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val selectedSuggestionIndex: MutableState<Int>,
    private val selection: MutableState<TextRange>,
    private val composition: MutableState<TextRange?>,
    private val suggestionsCancelled: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Precondition: index lies inside suggestions and every entry there is a
        // PhraseBankItem.V2, otherwise the lookup or the cast throws.
        val suggestion = suggestions[index] as PhraseBankItem.V2
        // Reading the state here makes a highlight change recompose this item. With the selected
        // index at 2, only the item at index 2 gets the primary-container colours.
        val isSelected = index == selectedSuggestionIndex.value
        val containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surface
        val contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurface

        val text: @Composable () -> Unit = {
            SuggestionItemText(
                suggestion = suggestion,
                contentColor = contentColor
            )
        }
        // Keeps the same click handler across recompositions and builds a new one only when one of
        // these four keys changes.
        val onSuggestionClick = remember(autoCompleteState, value, onValueChange, suggestion) {
            {
                SuggestionItemClick(
                    autoCompleteState = autoCompleteState,
                    value = value,
                    onValueChange = onValueChange,
                    suggestion = suggestion,
                    selection = selection,
                    composition = composition,
                    suggestionsCancelled = suggestionsCancelled,
                )
            }
        }
        val modifier = Modifier
            .background(containerColor)
        // The icon slot is filled only while the active phrase is a tag completion. A missing
        // active phrase or any other type gives null, so no leading icon is drawn.
        val leadingIcon: @Composable (() -> Unit)? =
            if (autoCompleteState.value.activePhrase?.type == CompletionType.TAG) {
                @Composable {
                    SuggestionItemLeading(
                        contentColor = contentColor,
                        suggestion = suggestion
                    )
                }
            } else null
        DropdownMenuItem(
            text = text,
            onClick = onSuggestionClick,
            modifier = modifier,
            leadingIcon = leadingIcon,
        )
    }
}
