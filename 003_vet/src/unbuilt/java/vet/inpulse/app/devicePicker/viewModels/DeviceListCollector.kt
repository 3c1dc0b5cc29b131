/*
 * Feeds located-device lists into the view model's devices flow, replacing the whole list with
 * each emitted value instead of merging it.
 */
package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.miroza.core.locator.DeviceAndTime

private class DeviceListCollector<T>(private val viewModel: DevicePickerViewModel): FlowCollector<List<DeviceAndTime>> {
    override suspend fun emit(value: List<DeviceAndTime>) {
        viewModel.devices.update {
            value
        }
    }
}
