/*
 * Reads whether Bluetooth is available, permitted and enabled, requests permission first and then
 * enabling, and reads the flags again because the requests may change them. Their combination and
 * the screen's record type are then handed to the view model.
 */
package vet.inpulse.app.devicePicker.screens

import androidx.compose.runtime.State
import vet.inpulse.app.devicePicker.data.LocatorStatus
import vet.inpulse.app.devicePicker.viewModels.DevicePickerViewModel
import vet.inpulse.app.util.BluetoothPermission

// Asks for Bluetooth permissions or enabling as needed, then starts locating unless already running
internal suspend fun checkBluetoothAndStartLocating(
  permission: BluetoothPermission,
  model: DevicePickerViewModel,
  screen: DevicePickerScreen,
  status: State<LocatorStatus>
) {
  val available = permission.isAvailable()
  var hasPermissions = permission.hasPermissions()
  var enabled = permission.isEnabled()
  if (available) {
    if (!hasPermissions) {
      permission.requestPermissions()
    } else if (!enabled) {
      permission.requestEnable()
    }
  }
  // Re-read the state after the requests above
  hasPermissions = permission.hasPermissions()
  enabled = permission.isEnabled()
  if (hasPermissions && !enabled) {
    // The value returned by this request becomes the enabled flag.
    enabled = permission.requestEnable()
  }
  // If Bluetooth is unavailable, the result is false even when permission and enabled are both
  // true.
  val isBluetoothOn = available && hasPermissions && enabled
  // With locating true, the xor gives false and the negation gives true, so it returns; with
  // false, it goes on.
  if (!(status.value.locating xor true)) return
  model.startLocating(isBluetoothOn, screen.recordRef?.type)
}
