/*
 * Declares a service that keeps scanning for devices of the chosen types and reports failures per
 * IO interface.
 */
package vet.inpulse.app.shared.services

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

/**
 * Interface for indefinitely locating devices of the given types
 */
interface DeviceLocatorService {
    /**
     * Keyed by interface, so each interface holds at most one error.
     */
    val errors: StateFlow<Map<IOOperator.Interface, Throwable>>
    fun locateDevicesIndefinitely(deviceTypes: List<DeviceType>): Flow<List<DeviceAndTime>>
}
