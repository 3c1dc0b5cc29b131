/*
 * Record data kinds with their stored integer codes, which are not contiguous.
 */
package vet.inpulse.core.models.model

enum class RecordDataType(val dbValue: Int) {
    UNKNOWN(0),
    NIBP_RESULT(4),
    MONITOR_EVENT(6),
    DRUG_INFUSION(7),
    ;

    companion object {
        fun parse(dbValue: Int?): RecordDataType {
            // A null code or a gap code such as 5 parses to UNKNOWN.
            return entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
    }
}
