package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class TPolarityEcgReport {
    POSITIVE,
    NEGATIVE,
    BIPHASIC,
    IRRELEVANT,
    NOT_SELECTED;
    companion object {
        /**
         * Matches on toString, which is the constant name, so "positive" returns null rather than
         * throwing.
         */
        fun parseOrNull(value: String): TPolarityEcgReport? {
            return entries.firstOrNull { it.toString() == value }
        }
    }
}
