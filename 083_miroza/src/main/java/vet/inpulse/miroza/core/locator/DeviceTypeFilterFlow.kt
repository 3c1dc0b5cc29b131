/*
 * Wraps an upstream device flow so that items pass through the type filter before reaching the
 * caller.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.DeviceType

internal class DeviceTypeFilterFlow(
    private val upstream: Flow<Device>,
    private val deviceTypes: List<DeviceType>
) : Flow<Device> {
  override suspend fun collect(collector: FlowCollector<Device>) {
    // A new filter collector is made for each collect call.
    upstream.collect(DeviceTypeFilterCollector(collector, deviceTypes))
  }
}
