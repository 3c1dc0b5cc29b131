package vet.inpulse.core.models.model

/**
 * Each constant has a stored integer code, and parsing maps a code back to its constant.
 */
enum class TelemedicineReportRequestCancelReason(val dbValue: Int) {
    UNKNOWN(-1),
    BAD_QUALITY(0),
    CANCELED_BY_REQUESTOR(1),
    OTHER_REASON(2);

    companion object {
        /**
         * A null or unlisted code, such as 5, falls back to UNKNOWN (-1) instead of throwing.
         */
        fun parse(dbValue: Int?): TelemedicineReportRequestCancelReason {
            return entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
    }
}
