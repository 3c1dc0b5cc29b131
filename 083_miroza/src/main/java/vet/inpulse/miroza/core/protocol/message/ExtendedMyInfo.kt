/*
 * Holds device identity, battery and Wi-Fi details, all optional, so a partially decoded record is
 * still valid.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiStatus

data class ExtendedMyInfo(
    val serialNumber: String? = null,
    val friendlyName: String? = null,
    val batteryInfo: BatteryInfo? = null,
    val wifiConfig: WifiConfiguration? = null,
    val wifiConnectionInfo: WifiStatus? = null
) {
    companion object {
        /**
         * Copies MyInfo.wifiStatus into wifiConnectionInfo, and the other fields by the same name.
         */
        fun fromMyInfo(info: MyInfo) = ExtendedMyInfo(
            info.serialNumber,
            info.friendlyName,
            info.batteryInfo,
            info.wifiConfig,
            info.wifiStatus,
        )
    }
}
