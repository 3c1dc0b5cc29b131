package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

/**
 * Interface for managing device location services.
 */
interface DeviceLocatorJobManager {
    /**
     * Start locating devices.
     */
    fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (IOOperator.Interface, List<DeviceAndTime>) -> Unit,
    )

    /**
     * Search for a device by mac address.
     */
    suspend fun searchDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>
    ): Device?

    /**
     * Stop locating devices.
     */
    fun cancelLocating()

    /**
     * Stop locating devices and wait for the job to finish.
     */
    suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?)
}
