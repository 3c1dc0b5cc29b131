/*
 * Passes every received Device unchanged and in order to the downstream collector, suspending
 * until the downstream emit returns.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class MangeDeviceLocationCollectorTwo<T>(private val downstream: FlowCollector<Device>) : FlowCollector<Device> {
    override suspend fun emit(value: Device) {
        downstream.emit(value)
    }
}
