/*
 * Wraps a single suspend call that binds the config view model to the MAC address held by the main
 * screen.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigViewModel

internal class DeviceConfigScreenContentBindToDevice(
    private val viewModel: DeviceConfigViewModel,
    private val screen: DeviceConfigMainScreen
) {
    /**
     * Suspends until bindToDevice returns.
     */
    suspend operator fun invoke() {
        viewModel.bindToDevice(screen.deviceMac)
    }
}
