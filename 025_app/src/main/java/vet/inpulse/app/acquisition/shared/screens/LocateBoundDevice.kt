package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.miroza.core.locator.DeviceInfo

/**
 * Starts locating the bound device only when bluetooth is ready, the device has a MAC address and it is valid.
 */
internal suspend fun locateBoundDevice(
    viewModel: LocateBoundDeviceViewModel,
    boundDevice: State<DeviceInfo?>,
    bluetoothIsReady: MutableState<Boolean>,
    deviceIsValid: State<Boolean>
) {
    // Both values are read from the same state snapshot; a null bound device leaves both null and
    // nothing is started.
    val devicMac = boundDevice.value?.macAddress
    val deviceType = boundDevice.value?.deviceType
    // All three conditions must hold; the device type may still be null and is passed on as is.
    if (bluetoothIsReady.value && devicMac != null && deviceIsValid.value) {
        viewModel.startLocating(devicMac, deviceType)
    }
}
