/*
 * Adapts the view model to a one-argument function, so invoking it with a device MAC-and-interface
 * value forwards that value to selectItem.
 */
package vet.inpulse.app.devicePicker.screens

import vet.inpulse.app.devicePicker.viewModels.LocateDeviceViewModel
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

internal class LocateDeviceSelectItem(
    private val viewModel: LocateDeviceViewModel,
) : Function1<DeviceMacAndInterface, Unit> {
    override fun invoke(item: DeviceMacAndInterface) {
        viewModel.selectItem(item)
    }
}
