/*
 * Renders one row of a phrase-bank suggestion dropdown inside a lazy list. The class is itself a
 * composable LazyItemScope.(Int) -> Unit, so the list calls invoke with each row index, and invoke
 * forwards to Content. Content reads the shared selection and autocomplete states to choose the
 * row's colors and label text. It then attaches a SuggestionClick, built from those same state
 * holders, as the row's click handler.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import vet.inpulse.core.models.phraseBank.PhraseBankItem

internal class SuggestionItemContent(
    private val items: List<PhraseBankItem>,
    private val isComposing: State<Boolean>,
    private val autoCompleteState: State<AutoCompleteState>,
    private val textFieldValue: State<TextFieldValue>,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val selectedSuggestionIndex: MutableState<Int>,
    private val selection: MutableState<TextRange>,
    private val composition: MutableState<TextRange?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws when index is outside items, so the list must only pass indices
        // below items.size.
        val suggestion = items[index]
        val suggestionIndex = index
        // A row is highlighted when its index equals the shared selected index; with a selected
        // index of 2, the third row gets the primary-container colors.
        val isSelected = suggestionIndex == selectedSuggestionIndex.value
        val containerColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }
        val contentColor = if (isSelected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        }
        // When there is no active phrase, type is null, so the label falls through to the bare
        // phrase.
        val type = autoCompleteState.value.activePhrase?.type
        // Tag completions prefix the phrase with its tag; a blank tag falls back to the bare
        // phrase.
        val displayText = if (type == CompletionType.TAG) {
            // orEmpty turns a null tag into an empty string, so the blank check below covers both
            // the null and the blank case.
            val tag = suggestion.tagWithColonOrNull().orEmpty()
            if (tag.isBlank()) suggestion.phrase else "$tag — ${suggestion.phrase}"
        } else {
            suggestion.phrase
        }
        // The handler is rebuilt only when one of these keys changes, so each row's handler stays
        // tied to its current suggestion.
        val onSelect = remember(
            isComposing,
            autoCompleteState,
            textFieldValue,
            onValueChange,
            suggestion,
        ) {
            SuggestionClick(
                suggestion = suggestion,
                onValueChange = onValueChange,
                isComposing = isComposing,
                autoCompleteState = autoCompleteState,
                textFieldValue = textFieldValue,
                selection = selection,
                composition = composition,
            )
        }
        // Fill and content colors both come from isSelected, so a highlighted row differs in both
        // background and text color.
        DropdownMenuItem(
            text = {
                SuggestionLabel(text = displayText, color = contentColor)
            },
            onClick = onSelect,
            modifier = Modifier.background(containerColor),
            leadingIcon = {
                SuggestionIcon(color = contentColor, suggestion = suggestion)
            }
        )
    }

    /**
     * This override lets an instance be passed directly as item content, with scope and index
     * going unchanged to Content.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        Content(scope, index)
    }
}
