/*
 * Holds the autocomplete state of a text field and derives three views from it: whether the
 * dropdown shows, which suggestion is offered inline, and the untyped rest shown as a hint. The
 * hint builds on the inline suggestion, which is picked by the selected index among the
 * suggestions.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.shared.utils.normalize

internal data class AutoCompleteState(
    val activePhrase: ActivePhraseInfo? = null,
    val suggestions: List<PhraseBankItem.V2> = emptyList(),
    val changeType: TextFieldChangeType = TextFieldChangeType.Idle,
    val selectedIndex: Int = 0
) {
    val isDropdownVisible: Boolean
        get() {
            if (suggestions.isEmpty()) return false
            // Only an actual text edit shows the dropdown; with no active phrase, any suggestions
            // are enough.
            if (changeType == TextFieldChangeType.Idle || changeType == TextFieldChangeType.CursorMoved) return false

            val phrase = activePhrase ?: return true
            return when (phrase.type) {
                CompletionType.TAG -> suggestions.isNotEmpty()
                CompletionType.PHRASE -> suggestions.isNotEmpty()
            }
        }

    val inlineSuggestion: PhraseBankItem.V2?
        get() {
            if (suggestions.isEmpty()) return null
            if (changeType == TextFieldChangeType.CursorMoved || changeType == TextFieldChangeType.TextDeleted) return null

            // An out-of-range index gives null, e.g. index 3 with two suggestions.
            return suggestions.getOrNull(selectedIndex)
        }

    val hint: String?
        get() {
            val active = activePhrase ?: return null
            val suggestion = inlineSuggestion ?: return null

            return when (active.type) {
                CompletionType.TAG -> {
                    // Skip the leading tag marker of the typed text
                    val typedRaw = active.text.drop(1)
                    // A suggestion without a tag gives no hint.
                    val tagRaw = suggestion.tag?.removePrefix(":") ?: return null

                    if (!tagRaw.normalize().startsWith(typedRaw.normalize(), ignoreCase = true)) return null

                    // Example: typed ":ca" and tag ":cardio" give "ca" and "cardio", so the hint
                    // is "rdio"; coerceIn keeps substring within the tag.
                    val safeStart = typedRaw.length.coerceIn(0, tagRaw.length)
                    tagRaw.substring(safeStart)
                }

                CompletionType.PHRASE -> {
                    val typed = active.text
                    val phraseText = suggestion.phrase

                    // A phrase that does not continue the typed text is shown whole.
                    if (!phraseText.normalize().startsWith(typed.normalize(), ignoreCase = true)) return phraseText

                    val safeStart = typed.length.coerceIn(0, phraseText.length)
                    phraseText.substring(safeStart)
                }
            }
        }
}
