package vet.inpulse.app.devicePicker.screens

import vet.inpulse.app.devicePicker.viewModels.DevicePickerViewModel
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

// Forwards a picked device to the view model
internal class DevicePickerScreenSelectItem(
  private val model: DevicePickerViewModel
) : (DeviceMacAndInterface) -> Unit {
  /**
   * Passes the item on unchanged, letting this object serve wherever a plain selection callback is
   * expected.
   */
  override fun invoke(item: DeviceMacAndInterface) {
    model.selectItem(item)
  }
}
