/*
 * Maps integer status codes to PpgStatus. fromValue returns UNKNOWN for any code that matches no
 * entry, for example 9.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

enum class PpgStatus(val value: Int) {
    UNKNOWN(0),
    NORMAL(1),
    PERFORMING_CALIBRATION(2),
    LEAD_OFF(3),
    CABLE_DISCONNECTED(4),
    SENSOR_ERROR(5);

    companion object {
        fun fromValue(value: Int): PpgStatus {
            return entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
