/*
 * Reads the device's current Wi-Fi configuration and copies its SSID into wifiNetworkName on
 * success. It then returns whether that SSID is non-blank.
 */
package vet.inpulse.app.deviceConfig.viewModels

import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device

internal suspend fun WifiDeviceConfigViewModel.bindDeviceWifiName(
    connectedDevice: Device
): Result<Boolean> {
    return (connectedDevice as WifiModule)
        .getCurrentWifiConfiguration()
        .also { result ->
            result.onSuccess { wifiConfig ->
                wifiNetworkName.update { wifiConfig.ssid }
            }
        }
        .map { wifiConfig ->
            wifiConfig.ssid.isNotBlank()
        }
}
