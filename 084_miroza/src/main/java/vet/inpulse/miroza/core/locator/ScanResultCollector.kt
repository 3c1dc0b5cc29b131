/*
 * Turns each scanner result into a Device and emits it downstream, building partial results with
 * the locator's MAC pattern provider.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class ScanResultCollector<T>(
    private val downstream: FlowCollector<Device>,
    private val impl: DeviceLocatorImpl,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // Throws ClassCastException if a scanner emits anything other than a ScanResult.
        val scanResult = value as ScanResult
        // Stops before building when collection has been cancelled.
        currentCoroutineContext().ensureActive()
        impl.logger.d { "Scan result: $scanResult" }
        val device = when (scanResult) {
            is ScanResult.Partial -> {
                val buildResult = tryToBuildDevice(
                    scanResult.ioOperator,
                    scanResult.info,
                    impl.deviceBtMacPatternProvider
                )
                // A failed build is dropped, and nothing is emitted for it.
                buildResult.getOrNull()
            }

            is ScanResult.Complete -> scanResult.device
        }
        if (device != null) downstream.emit(device)
    }
}
