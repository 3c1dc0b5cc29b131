/*
 * Wraps a downstream collector so that each device's MAC address is saved through the locator
 * service before the device is passed on.
 */
package vet.inpulse.app.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.types.Device

internal class BluetoothDeviceSavingCollector(
    private val service: DeviceLocatorServiceImpl,
    private val collector: FlowCollector<Device>,
) : FlowCollector<Device> {
    override suspend fun emit(value: Device) {
        // Saving comes first, so if it throws, the device is never forwarded.
        service.saveLastDevice(value.deviceInfo.macAddress)
        collector.emit(value)
    }
}
