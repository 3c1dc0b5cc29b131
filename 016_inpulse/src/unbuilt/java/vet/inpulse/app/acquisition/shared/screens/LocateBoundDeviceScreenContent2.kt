/*
 * Starts locating the bound device only when Bluetooth is ready, the device is valid and it has a
 * MAC address; otherwise the call does nothing.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.miroza.core.locator.DeviceInfo

private fun locateBoundDevice(
  viewModel: LocateBoundDeviceViewModel,
  boundDevice: State<DeviceInfo?>,
  bluetoothIsReady: MutableState<Boolean>,
  deviceIsValid: State<Boolean>,
) {
  // This is null when no device is bound.
  val devicMac = boundDevice.value?.macAddress
  if (bluetoothIsReady.value && devicMac != null
      && deviceIsValid.value) {
    viewModel.startLocating(devicMac)
  }
}
