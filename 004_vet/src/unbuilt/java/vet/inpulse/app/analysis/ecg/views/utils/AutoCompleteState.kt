package vet.inpulse.app.analysis.ecg.views.utils

import kotlin.collections.emptyList
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.utils.normalize

/**
 * Bundles the entire state of the autocomplete system to manage dropdown visibility and item selection.
 */
internal data class AutoCompleteState(
    val activePhrase: ActivePhraseInfo? = null,
    val suggestions: List<PhraseBankItem> = emptyList(),
    val changeType: TextFieldChangeType = TextFieldChangeType.Idle,
    val selectedIndex: Int = 0
) {
    /** Determines if the dropdown should be visible based on the active completion type */
    fun isDropdownVisible(): Boolean {
        // Hidden while a phrase has no suggestions, or right after a cursor move or deletion, so
        // the menu doesn't reopen while the user edits backwards.
        if (activePhrase != null
            && suggestions.isNotEmpty()
            && changeType != TextFieldChangeType.CursorMoved
            && changeType != TextFieldChangeType.TextDeleted
        ) {
        } else {
            return false
        }
        // With a smart cast, activePhrase is non-null here because the guard above returned
        // otherwise.
        return when (activePhrase.type) {
            CompletionType.TAG -> suggestions.isNotEmpty()
            CompletionType.PHRASE -> {
                // A single phrase suggestion is shown inline as a hint, so the dropdown appears
                // only when there is a choice.
                suggestions.size > 1
            }
        }
    }

    /** Returns the selected suggestion, unless the cursor moved or text was deleted. */
    fun getInlineSuggestion(): PhraseBankItem? =
        if (suggestions.isNotEmpty()
            && changeType != TextFieldChangeType.CursorMoved
            && changeType != TextFieldChangeType.TextDeleted
        ) {
       // Returns null when selectedIndex is outside the list rather than throwing.
       suggestions.getOrNull(selectedIndex)
        } else {
            null
        }

    /** Returns the hint string that should be displayed inline. */
    fun getHint(): String? {
        val active = activePhrase ?: return null
        val suggestion = getInlineSuggestion() ?: return null

        return when (active.type) {
            CompletionType.TAG -> {
                // Drops the leading trigger character, so typed ":ab" is compared as "ab".
                val typedRaw = active.text.drop(1)

                when (suggestion) {
                    is PhraseBankItem.V1 -> {
                        // A V1 item without a tag gives no hint.
                        val tagRaw = suggestion.tag?.removePrefix(":") ?: return null

                        if (tagRaw.normalize()
                                .startsWith(typedRaw.normalize(), ignoreCase = true)
                        ) {
                            // Ensure that we always return a valid value for the completion
                            val safeStart = typedRaw.length.coerceIn(0, tagRaw.length)
                            // For typed "ab" and tag "abc", the hint is "c".
                            tagRaw.substring(safeStart)
                        } else {
                            null
                        }
                    }
                }
            }

            CompletionType.PHRASE -> {
                val typed = active.text
                val phrase = suggestion.phrase

                if (phrase.normalize().startsWith(typed.normalize(), ignoreCase = true)) {
                    // Ensure that we always return a valid value for the completion
                    val safeStart = typed.length.coerceIn(0, phrase.length)
                    phrase.substring(safeStart)
                } else {
                    // When the typed text is not a prefix, the whole phrase is shown as the hint.
                    phrase
                }
            }
        }
    }
}
