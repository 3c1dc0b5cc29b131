/*
 * Concentration units, each with display text and a stored integer code, decoded by parse.
 */
package vet.inpulse.core.models.model

enum class LegacyDrugConcentrationUnit(
    val readableUnit: String,
    val dbValue: Int,
) {
    UNKNOWN("?", 0),
    NONE("", 1),
    UG("μg", 2),
    MG("mg", 3),
    G("g", 4),
    UL("μL", 5),
    ML("mL", 6),
    L("L", 7);

    companion object {
        /**
         * A null code or one that matches no entry, such as 9, yields UNKNOWN, which displays as
         * "?".
         */
        fun parse(dbValue: Int?) =
            entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
    }
}
