/*
 * Maps stored integer codes to hydration states.
 */
package vet.inpulse.core.models.model

enum class Hydration(val dbValue: Int) {
    UNKNOWN(0),
    NORMAL(1),
    DEHYDRATED(2),
    SEVERELY_DEHYDRATED(3);

    companion object {
        /**
         * A null code or one that matches no entry, such as 7, falls back to UNKNOWN.
         */
        fun parse(dbValue: Int?): Hydration = entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
    }
}
