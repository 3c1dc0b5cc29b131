/*
 * Turns scan results into devices for a downstream collector: complete results already carry one,
 * partial ones go to the locator to be built, and failed builds are dropped.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.device.types.Device

internal class DeviceBuildingCollector(
  private val downstream: FlowCollector<Device>,
  private val locator: DeviceLocatorImpl
) : FlowCollector<ScanResult> {
  override suspend fun emit(value: ScanResult) {
    // Stops a cancelled collection before it logs or builds anything.
    currentCoroutineContext().ensureActive()
    locator.logger.d(TreatingScanResultMessage(value))

    val emittedValue: Device? = when (value) {
      is ScanResult.Partial -> locator.tryToBuildDevice(value.ioOperator, value.info).getOrNull()
      is ScanResult.Complete -> value.device
    }

    emittedValue?.let { downstream.emit(it) }
  }
}
