/*
 * Wraps a downstream collector: each upstream value is converted with the service's scanners, and
 * a non-null result goes first into the shared bluetooth flow, then downstream, while null results
 * are dropped.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import vet.inpulse.miroza.core.device.types.Device

/**
 * Inner collector that converts devices and emits them to bluetooth flow and collector.
 */
internal class LocateDevicesMapNotNullCollector<T>(
    private val collector: FlowCollector<Device>,
    private val service: DeviceLocatorServiceImpl,
    private val devicesToBeConvertedToBluetooth: MutableSharedFlow<Device>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The unchecked cast throws ClassCastException for any value that is not a Device.
        val device = value as Device
        device.convertToBluetoothOrNull(service.scanners)?.let { result ->
            result.emitToBluetoothFlow(devicesToBeConvertedToBluetooth)
            // Runs only after the shared-flow emit returns, so the bluetooth flow always receives
            // a device before the downstream collector does.
            collector.emit(result)
        }
    }
}
