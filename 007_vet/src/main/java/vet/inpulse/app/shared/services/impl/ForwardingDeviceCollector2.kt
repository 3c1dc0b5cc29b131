/*
 * Wraps a Device collector and passes each emitted device unchanged to it, suspending until the
 * downstream emit returns.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

private class ForwardingDeviceCollector2(private val downstream: FlowCollector<Device>) : FlowCollector<Device> {
  override suspend fun emit(value: Device) {
    downstream.emit(value)
  }
}
