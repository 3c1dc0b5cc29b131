/*
 * Turns each Boolean into a device list: true yields one virtual monitor entry, and false yields
 * an empty list.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.miroza.core.locator.DeviceAndTime

class LocateFakeDeviceFlowMapCollector<T>(private val downstream: FlowCollector<List<DeviceAndTime>>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Example: emit(true) sends a single DeviceAndTime with dataRate 10000.0f and 1234567890L,
        // while emit(false) sends emptyList(); a non-Boolean fails the cast.
        val devices: List<DeviceAndTime> =
            if (value as Boolean) listOf(
                DeviceAndTime(
                VirtualDevices.inmonitorV2(dataRate = 10000.0f), 1234567890L
            )
            ) else emptyList()
        downstream.emit(devices)
    }
}
