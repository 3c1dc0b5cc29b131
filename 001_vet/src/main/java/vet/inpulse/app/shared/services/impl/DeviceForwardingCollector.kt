/*
 * Wraps a downstream device collector and forwards every emitted value to it unchanged and in
 * order.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

private class DeviceForwardingCollector(
    private val downstream: FlowCollector<Device>
) : FlowCollector<Device> {
    override suspend fun emit(value: Device) = downstream.emit(value)
}
