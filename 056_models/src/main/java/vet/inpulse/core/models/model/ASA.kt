/*
 * Enumerates ASA levels, each tied to an integer stored value.
 */
package vet.inpulse.core.models.model

enum class ASA(val dbValue: Int) {
    UNKNOWN(0),
    I(1),
    II(2),
    III(3),
    IV(4),
    V(5);

    companion object {
        /**
         * Null or unmatched values, such as 7, yield UNKNOWN.
         */
        fun parse(dbValue: Int?): ASA =
            entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
    }
}
