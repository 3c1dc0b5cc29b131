/*
 * Groups device types into three families so callers can branch per family rather than per model;
 * types with no family map to null.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import vet.inpulse.miroza.core.device.DeviceType

enum class DeviceFamily {
    ECG,
    MONITOR,
    BPSCAN;

    companion object {
        fun fromDeviceTypeOrNull(deviceType: DeviceType): DeviceFamily? {
            // With no else branch, each new DeviceType must be listed here before this compiles.
            return when (deviceType) {
                DeviceType.INCARDIO,
                DeviceType.INCARDIO_V3,
                DeviceType.AGILE,
                DeviceType.AGILE_V2,
                DeviceType.INCARDIO_CS,
                DeviceType.HOLTER_V1,
                    -> ECG
                DeviceType.INMONITOR_20,
                DeviceType.INMONITOR_BASIC,
                    -> MONITOR
                DeviceType.BPSCAN,
                DeviceType.BPSCAN_V2,
                DeviceType.BPSCAN_S_V1,

                    -> BPSCAN
                // These have no family, so callers must handle null.
                DeviceType.UNKNOWN, DeviceType.AFTSCAN, DeviceType.BLUETOOTH_DONGLE -> null
            }
        }
    }
}
