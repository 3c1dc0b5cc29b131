/*
 * Enumerates stream kinds, each carrying a stored integer, a path string and a header type id; the
 * companion turns a stored integer or a path back into its constant, falling back to UNKNOWN.
 */
package vet.inpulse.core.models.model

/**
 * StreamDataType
 */
enum class StreamDataType(val dbValue: Int, val path: String, val headerTypeId: Int) {
    UNKNOWN(0, "", -1),
    ECG_STREAM(1, "ecg", 1827039),
    ECG_PULSE_STREAM(2, "ecg-pulse", 2982790),
    NIBP_STREAM(3, "nibp", 3873092),
    PPG_STREAM(4, "ppg", 4987230),
    PPG_PULSE_STREAM(5, "ppg-pulse", 5826102),
    SPO2_STREAM(6, "spo2", 6923810),
    TEMP_STREAM(7, "temp", 7928380),
    CAPNO_STREAM(8, "capno", 8019021),
    NIBP_FOR_DELTA_PP_STREAM(9, "nibp-deltapp", 9023462);

    companion object {
        /**
         * A null or unlisted value, such as 42, gives UNKNOWN instead of throwing.
         */
        fun parse(dbValue: Int?): StreamDataType {
            return entries.firstOrNull { it.dbValue == dbValue } ?: UNKNOWN
        }
        /**
         * The match is exact and case-sensitive, so null or "ECG" gives UNKNOWN.
         */
        fun parse(path: String?): StreamDataType {
            return entries.firstOrNull { it.path == path } ?: UNKNOWN
        }
    }
}
