/*
 * Declares a device search contract: an ongoing search filtered by device type, a one-off lookup
 * by MAC address, and errors keyed by I/O interface.
 */
package vet.inpulse.app.shared.services

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

interface DeviceLocatorService {
    /**
     * Each emission is a whole list of devices paired with times, not one device at a time.
     */
    fun locateDevicesIndefinitely(deviceTypes: List<DeviceType>): Flow<List<DeviceAndTime>>
    /**
     * Suspends until the lookup ends; null means no device was found for that address.
     */
    suspend fun locateDevice(macAddress: String): Device?
    val errors: StateFlow<Map<IOOperator.Interface, Throwable>>
}
