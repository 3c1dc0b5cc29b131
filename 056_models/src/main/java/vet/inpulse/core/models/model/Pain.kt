/*
 * Maps pain levels to stored integers.
 */
package vet.inpulse.core.models.model

enum class Pain(val dbValue: Int) {
    UNKNOWN(0),
    NO_PAIN(1),
    MILD_PAIN(2),
    MODERATE_PAIN(3),
    SEVERE_PAIN(4);

    companion object {
        /**
         * Null or unmatched values, such as 7, fall back to UNKNOWN.
         */
        fun parse(dbValue: Int?) = entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
    }
}
