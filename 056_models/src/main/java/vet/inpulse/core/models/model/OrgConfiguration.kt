/*
 * Organization configuration keys, each carrying its default value as a string.
 */
package vet.inpulse.core.models.model

enum class OrgConfiguration(val defaultValue: String) {
    UNKNOWN(""),
    SAVE_RAW_ECG("false"),
    SAVE_RAW_PPG("false"),
    ACQUISITION_SIMULATION_MODE("false"),
    DELTA_PP("false");

    companion object {
        /**
         * The name is uppercased before lookup, so "save_raw_ecg" gives SAVE_RAW_ECG, and any
         * unmatched name falls back to UNKNOWN.
         */
        fun parse(str: String): OrgConfiguration {
            return try {
                OrgConfiguration.valueOf(str.uppercase())
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            }
        }
    }
}
