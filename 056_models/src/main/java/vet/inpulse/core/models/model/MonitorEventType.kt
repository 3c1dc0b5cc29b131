/*
 * Monitor event kinds, each paired with its stored integer code.
 */
package vet.inpulse.core.models.model

enum class MonitorEventType(val dbValue: Int) {
    UNKNOWN(0),
    CUSTOM(1),
    SURGERY_START(2),
    SURGERY_END(3),
    DEATH(4);

    companion object {
        /**
         * A null or unmatched code, such as 7, yields UNKNOWN.
         */
        fun parse(dbValue: Int?): MonitorEventType =
            entries.find { it.dbValue == dbValue } ?: UNKNOWN
    }
}
