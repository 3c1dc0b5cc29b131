/*
 * Forwards a device to the wrapped collector only when its device type is in the given list; an
 * empty list drops every device.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.DeviceType

internal class DeviceTypeFilterCollector(
  private val downstream: FlowCollector<Device>,
  private val deviceTypes: List<DeviceType>
) : FlowCollector<Device> {
  override suspend fun emit(value: Device) {
    if (deviceTypes.contains(value.deviceInfo.deviceType)) {
      downstream.emit(value)
    }
  }
}
