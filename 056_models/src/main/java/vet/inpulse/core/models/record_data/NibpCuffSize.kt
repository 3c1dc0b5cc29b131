/*
 * Lists the cuff sizes and converts stored names back into them, returning null instead of
 * throwing.
 */
package vet.inpulse.core.models.record_data

enum class NibpCuffSize {
    NEONATE_1,
    NEONATE_2,
    NEONATE_3,
    NEONATE_4,
    NEONATE_5,
    HUMAN;

    companion object {
        /**
         * Matching is exact and case-sensitive. Null input returns null without logging, while an
         * unknown name such as "ADULT" logs a warning and also yields null.
         */
        fun parse(str: String?): NibpCuffSize? {
            if (str == null) return null
            try {
                return valueOf(str)
            } catch (ex: IllegalArgumentException) {
                logger.w(ex) { "Failed to parse NibpCuffSize from string: $str" }
                return null
            }
        }
    }
}
