package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

/**
 * Runs device discovery as jobs keyed by the IOOperator.Interface each flow belongs to.
 */
interface DeviceLocatorJobManager {
    fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (iface: IOOperator.Interface, newDevices: List<DeviceAndTime>) -> Unit
    )

    /**
     * Suspends until the device with the given MAC address turns up on one of the searched
     * interfaces.
     */
    suspend fun locateDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>
    ): Device

    fun cancelLocating()
    /**
     * A null interface is accepted.
     */
    suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?)
}
