/*
 * Patient demeanour states, each paired with the integer code stored for it.
 */
package vet.inpulse.core.models.model

enum class PatientState(val dbValue: Int) {
    UNKNOWN(0),
    DEPRESSED(1),
    CALM(2),
    ALERT(3),
    AGITATED(4),
    AGGRESSIVE(5),
    EXCITED(6),
    ;

    companion object {
        fun parse(dbValue: Int?): PatientState {
            // A null or unmatched code, such as 9, falls back to UNKNOWN instead of throwing.
            return PatientState.entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
    }
}
