package vet.inpulse.core.models.model

/**
 * Each of the three states has a stored integer from 1 to 3, and parsing maps it back.
 */
enum class TelemedicineReportRequestState(val dbValue: Int) {
    REQUESTED(1),
    CANCELED(2),
    REPORTED(3);

    companion object {
        /**
         * Null or an unlisted value such as 0 makes error() throw IllegalStateException, since
         * there is no fallback constant.
         */
        fun parse(dbValue: Int?): TelemedicineReportRequestState {
            return entries.firstOrNull { it.dbValue == dbValue }
                ?: error("Failed to parse TelemedicineReportRequestState - Unknown value $dbValue")
        }
    }
}
