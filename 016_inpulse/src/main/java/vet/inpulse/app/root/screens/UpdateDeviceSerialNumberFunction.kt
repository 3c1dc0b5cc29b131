/*
 * Exposes the view model's serial-number update as a (String) -> Unit function, usable wherever a
 * text callback is expected.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.CreateNewOrgDeviceSerialNumberViewModel

internal class UpdateDeviceSerialNumberFunction(
    private val viewModel: CreateNewOrgDeviceSerialNumberViewModel,
) : (String) -> Unit {
    override fun invoke(deviceSerialNumber: String) {
        viewModel.updateDeviceSerialNumber(deviceSerialNumber)
    }
}
