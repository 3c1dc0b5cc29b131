/*
 * Converts each located device and forwards the result downstream, using the scanners of the given
 * DeviceLocatorServiceImpl, when convertToBluetoothOrNull returns non-null.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

class LocateDevicesIndefinitelyMapNotNullCollector<T>(
    private val downstream: FlowCollector<Device>,
    private val impl: DeviceLocatorServiceImpl
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Each upstream value must be a Device; any other value fails this cast with
        // ClassCastException.
        val device = value as Device
        // Devices that cannot be converted are dropped
        return when (val o = convertToBluetoothOrNull(device, impl.scanners)) {
            null -> Unit
            else -> downstream.emit(o)
        }
    }
}
