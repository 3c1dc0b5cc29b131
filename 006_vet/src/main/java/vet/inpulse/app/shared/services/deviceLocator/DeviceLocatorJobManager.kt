/*
 * Defines how device-discovery work is run per I/O interface, and builds the coroutine scope for
 * it, where a failing job is logged and does not cancel the other jobs.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import vet.inpulse.app.AppDispatchers
import vet.inpulse.miroza.core.log.mirozaLogModule

interface DeviceLocatorJobManager {
    fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (iface: IOOperator.Interface, newDevices: List<DeviceAndTime>) -> Unit
    )

    suspend fun locateDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>
    ): Device

    fun cancelLocating()
    suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?)
}

fun deviceLocatorCoroutineScope(loggerName: String): CoroutineScope {
    // Only exceptions from launch-style coroutines reach this handler; async failures stay in
    // their Deferred until awaited.
    val handler = CoroutineExceptionHandler { _, exception ->
        mirozaLogModule
            .getLogger(loggerName)
            .e(exception) { "Uncaught exception in device locator scope: ${exception.message}" }
    }
    // SupervisorJob keeps one interface's failed job from cancelling the jobs still searching on
    // other interfaces.
    return CoroutineScope(SupervisorJob() + AppDispatchers.io + handler)
}
