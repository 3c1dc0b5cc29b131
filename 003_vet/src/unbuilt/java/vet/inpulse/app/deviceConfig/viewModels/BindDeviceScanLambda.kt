/*
 * Runs wifiScannerJob on the connected device cast to WifiModule, suspending until it returns.
 */
package vet.inpulse.app.deviceConfig.viewModels

import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device

internal suspend fun WifiDeviceConfigViewModel.bindDeviceScan(connectedDevice: Device) {
    wifiScannerJob((connectedDevice as WifiModule))
}
