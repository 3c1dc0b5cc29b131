/*
 * Adapts a scan result flow into a device flow by wrapping each collector in a building collector
 * tied to the locator.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.types.Device

internal class DeviceBuildingFlow(
  private val upstream: Flow<ScanResult>,
  private val locator: DeviceLocatorImpl
) : Flow<Device> {
  override suspend fun collect(collector: FlowCollector<Device>) {
    upstream.collect(DeviceBuildingCollector(collector, locator))
  }
}
