/*
 * Describes a remembered device: its MAC address and type, optional name and serial number, and
 * the firmware version and interface last seen. The companion builds one from a located device and
 * the interface used to reach it.
 */
package vet.inpulse.app.shared.preferences.subTypes

import kotlinx.serialization.Serializable
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInfo

@Serializable
data class KnownDeviceInfo(
    val macAddress: String,
    val deviceType: DeviceType,
    val friendlyName: String? = null,
    val serialNumber: String? = null,
    val lastFirmwareVersion: Int = 0,
    val lastInterface: IOOperator.Interface = IOOperator.Interface.BLUETOOTH_NATIVE,
) {
    companion object {
        /**
         * Copies each field of the located device and stores iface as the last interface.
         */
        fun from(deviceInfo: DeviceInfo, iface: IOOperator.Interface) = KnownDeviceInfo(
            macAddress = deviceInfo.macAddress,
            deviceType = deviceInfo.deviceType,
            friendlyName = deviceInfo.friendlyName,
            serialNumber = deviceInfo.serialNumber,
            lastFirmwareVersion = deviceInfo.firmwareVersion,
            lastInterface = iface,
        )
    }
}
