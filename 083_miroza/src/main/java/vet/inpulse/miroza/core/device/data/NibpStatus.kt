/*
 * Named NIBP status codes, each tied to a byte; withValue turns a possibly null byte back into its
 * entry.
 */
package vet.inpulse.miroza.core.device.data

enum class NibpStatus(val statusValue: Byte) {
    NONE(0),
    INFLATING(1),
    PEAK(2),
    CONTROLLING(3),
    FINISHING(4),
    IDLE(5),
    ADJUSTING_CALIBRATION_OFFSET(6),
    CALIBRATING(7),
    SETTING_PRESSURE(8);

    companion object {
        fun withValue(value: Byte?): NibpStatus {
            // A null or unmatched byte, such as 9, falls back to NONE instead of throwing.
            return NibpStatus.entries.firstOrNull { value != null && it.statusValue == value } ?: NONE
        }
    }
}
