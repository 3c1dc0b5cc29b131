/*
 * Collects located-device lists into the view model, replacing the devices state with each emitted
 * list instead of merging it with earlier entries.
 */
package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.locator.DeviceAndTime

internal class LocateDeviceViewModelStartLocating32(
    private val viewModel: LocateDeviceViewModel,
) : FlowCollector<List<DeviceAndTime>> {
    override suspend fun emit(newDeviceList: List<DeviceAndTime>) {
        viewModel.devices.update { newDeviceList }
    }
}
