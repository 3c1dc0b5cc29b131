/*
 * Maps a firmware version number to a PPG calibration control mode.
 */
package vet.inpulse.miroza.core.device.data

enum class PpgCalibrationControlMode {
    FULL_DEVICE,
    MIXED,
    FULL_CLIENT,
    ;

    companion object {
        fun fromFirmwareVersion(version: Int): PpgCalibrationControlMode {
            return when {
                // Below 11, negatives included, gives FULL_DEVICE; exactly 11 gives MIXED; 12 and
                // above give FULL_CLIENT.
                version < 11 -> FULL_DEVICE
                version == 11 -> MIXED
                else -> FULL_CLIENT
            }
        }
    }
}
