/*
 * Fixed phrase categories, each with a lowercase text form and a lookup back from text.
 */
package vet.inpulse.core.models.phraseBank

enum class PhraseLabel {
    COMMENTS,
    CONCLUSION,
    INFO_TELEMEDICINE;

    val defaultLabel: String
        get() = name.lowercase()

    companion object {
        // The match ignores case, so "Conclusion" yields CONCLUSION. Unknown text yields null.
        fun fromLabel(label: String): PhraseLabel? {
            return PhraseLabel.entries.firstOrNull {
                it.defaultLabel.equals(label, ignoreCase = true)
            }
        }
    }
}
