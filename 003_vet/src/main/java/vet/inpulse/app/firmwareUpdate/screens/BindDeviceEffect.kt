/*
 * Passes the screen's deviceMac to the view model's bindDevice.
 */
package vet.inpulse.app.firmwareUpdate.screens

import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel

suspend fun bindDevice(
    viewModel: FirmwareUpdateViewModel,
    screen: FirmwareUpdateScreen
) {
    viewModel.bindDevice(screen.deviceMac)
}
