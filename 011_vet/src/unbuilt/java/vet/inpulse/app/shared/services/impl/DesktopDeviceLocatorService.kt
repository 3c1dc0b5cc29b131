/*
 * Maps each device type to whether it counts as having Bluetooth, with UNKNOWN giving false. The
 * when lists every entry, so a new DeviceType entry won't compile until it is mapped here.
 */
package vet.inpulse.app.shared.services.impl

import vet.inpulse.miroza.core.device.DeviceType

private fun DeviceType.hasBluetooth(): Boolean = when(this) {
    DeviceType.INCARDIO -> true
    DeviceType.INCARDIO_CS -> false
    DeviceType.INCARDIO_V3 -> true
    DeviceType.INMONITOR_20 -> true
    DeviceType.INMONITOR_BASIC -> true
    DeviceType.AGILE -> false
    DeviceType.AGILE_V2 -> false
    DeviceType.BPSCAN -> true
    DeviceType.BPSCAN_S_V1 -> false
    DeviceType.BPSCAN_V2 -> true
    DeviceType.HOLTER_V1 -> true
    DeviceType.AFTSCAN -> false
    DeviceType.BLUETOOTH_DONGLE -> false
    DeviceType.UNKNOWN -> false
}
