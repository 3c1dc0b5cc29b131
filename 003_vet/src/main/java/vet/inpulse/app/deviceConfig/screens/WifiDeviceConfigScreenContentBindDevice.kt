/*
 * Wraps a single suspend call that asks the Wi-Fi config view model to bind the device whose MAC
 * the screen holds.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.WifiDeviceConfigViewModel

internal class WifiDeviceConfigScreenContentBindDevice(
    private val viewModel: WifiDeviceConfigViewModel,
    private val screen: WifiDeviceConfigScreen
) {
    suspend operator fun invoke() {
        viewModel.bindDevice(screen.deviceMac)
    }
}
