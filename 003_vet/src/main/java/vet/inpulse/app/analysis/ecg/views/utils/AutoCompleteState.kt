/*
 * Derives from the active phrase, suggestions, last edit kind and selected index whether the
 * dropdown shows, which suggestion is offered inline and what hint text remains.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.utils.normalize

// State of the phrase auto-complete: active phrase, suggestions and the derived dropdown and inline hint
internal data class AutoCompleteState(
    val activePhrase: ActivePhraseInfo? = null,
    val suggestions: List<PhraseBankItem> = emptyList(),
    val changeType: TextFieldChangeType = TextFieldChangeType.Idle,
    val selectedIndex: Int = 0
) {
    /**
     * Hidden after cursor moves or deletions; a tag shows with one suggestion, but a phrase needs
     * two or more.
     */
    val isDropdownVisible: Boolean
        get() = activePhrase != null && suggestions.isNotEmpty() && changeType != TextFieldChangeType.CursorMoved && changeType != TextFieldChangeType.TextDeleted &&
                (activePhrase.type == CompletionType.TAG && suggestions.isNotEmpty() || suggestions.size > 1)
    /**
     * Null when selectedIndex is past the end, e.g. index 2 with two suggestions.
     */
    val inlineSuggestion: PhraseBankItem?
        get() = if (suggestions.isNotEmpty() && changeType != TextFieldChangeType.CursorMoved && changeType != TextFieldChangeType.TextDeleted) suggestions.getOrNull(
            selectedIndex
        ) else null
    val hint: String?
        get() = activePhrase?.let { phrase ->
            inlineSuggestion?.let { suggestion ->
                val textToCompare = when (activePhrase.type) {
                    // A tag's first character is dropped before comparing.
                    CompletionType.TAG -> phrase.text.drop(1)
                    CompletionType.PHRASE -> phrase.text
                }
                // On a case-insensitive normalized prefix match only the untyped tail remains,
                // e.g. "reg" against "Regular rhythm" gives "ular rhythm"; otherwise the whole
                // phrase is returned.
                if (suggestion.phrase.normalize()
                        .startsWith(textToCompare.normalize(), ignoreCase = true)
                ) {
                    suggestion.phrase.substring(textToCompare.length)
                } else {
                    suggestion.phrase
                }
            }
        }
}
