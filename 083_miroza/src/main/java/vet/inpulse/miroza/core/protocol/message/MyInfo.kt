/*
 * Wraps what a device reports about itself in a MyInfo message. It splits that into two locator
 * records: its identity as DeviceInfo, and its current state as a snapshot stamped with a time.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiStatus
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

data class MyInfo(
    val protocolVersion: Int,
    val deviceTypeByte: Byte,
    val firmwareVersion: Int,
    val macAddress: RemoteAddress,
    val serialNumber: String? = null,
    val friendlyName: String? = null,
    val batteryInfo: BatteryInfo? = null,
    val wifiConfig: WifiConfiguration? = null,
    val wifiStatus: WifiStatus? = null
) : Message(type = MessageType.MyInfo) {

    /**
     * The identity uses the address's string form and the type byte mapped through DeviceType. The
     * serial number and friendly name may be null.
     */
    fun toDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            this.macAddress.toString(),
            this.firmwareVersion,
            this.protocolVersion,
            DeviceType.getDeviceTypeFromByte(this.deviceTypeByte),
            this.serialNumber,
            this.friendlyName
        )
    }

    /**
     * The caller supplies the timestamp. Battery, Wi-Fi configuration and Wi-Fi status pass
     * through unchanged, nulls included.
     */
    fun toStateSnapshot(timeMillis: Long): StateSnapshot {
        return StateSnapshot(
            timeMillis,
            this.batteryInfo,
            this.wifiConfig,
            this.wifiStatus
        )
    }
}
