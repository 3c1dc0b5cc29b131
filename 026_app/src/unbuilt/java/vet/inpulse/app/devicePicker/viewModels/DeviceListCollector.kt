package vet.inpulse.app.devicePicker.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.macAndInterface

private class DeviceListCollector(private val viewModel: LocateDeviceViewModel) : FlowCollector<List<DeviceAndTime>> {
    override suspend fun emit(value: List<DeviceAndTime>) {
        val newDeviceList = value.map { it.device.macAndInterface() }
        val selected = viewModel._selectedItem.value
        // A known device stays valid even when it is absent from the current scan results.
        val selectionIsKnown = selected != null && viewModel.appPreferences.knownDevices.value.any { it.macAddress == selected.mac }
        // Keep the selection while it is still found or is a known device; otherwise fall back to the first found one
        if (newDeviceList.contains(selected) || selectionIsKnown) {
            // An unchanged selection emits nothing, so the UI does not reset the user's choice on
            // every scan.
            return
        }

        // An empty scan list clears the selection to null.
        viewModel._selectedItem.update { newDeviceList.firstOrNull() }
    }
}
