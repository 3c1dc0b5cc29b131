package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
enum class TSymmetryEcgReport {
    SYMMETRIC,
    ASYMMETRIC,
    IRRELEVANT,
    NOT_SELECTED;
    companion object {
        /**
         * Matches on toString, which is the constant name, so case must match exactly or null
         * comes back.
         */
        fun parseOrNull(value: String): TSymmetryEcgReport? {
            return entries.firstOrNull { it.toString() == value }
        }
    }
}
