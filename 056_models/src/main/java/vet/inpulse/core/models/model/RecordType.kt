/*
 * Maps record kinds to integer database codes and back.
 */
package vet.inpulse.core.models.model

enum class RecordType(val dbValue: Int) {
    UNKNOWN(0),
    ANESTHETIC_RECORD(1),
    NIBP_RECORD(2),
    ECG_RECORD(3);

    companion object {
        /**
         * A null or unmatched code, such as 7, falls back to UNKNOWN.
         */
        fun parse(dbValue: Int?): RecordType {
            return RecordType.entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
    }
}
