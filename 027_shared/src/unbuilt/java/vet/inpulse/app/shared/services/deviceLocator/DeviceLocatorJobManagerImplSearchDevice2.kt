/*
 * Runs one child job per interface against a shared deferred, returns the first device it receives
 * and cancels the remaining searches.
 */
package vet.inpulse.app.shared.services.deviceLocator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

private suspend fun CoroutineScope.searchDevice2(
    interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
    impl: DeviceLocatorJobManagerImpl,
    macAddress: String,
): Device {
    // Holds the winning interface together with its device.
    val result = CompletableDeferred<Pair<IOOperator.Interface, Device>>()

    val searchJobs: MutableMap<IOOperator.Interface, Job> = mutableMapOf()
    interfacesSearching.forEach { (iface, flow) ->
        searchJobs[iface] = launch {
            searchDeviceJob(impl, flow, iface, result, macAddress)
        }
    }

    // Suspends until some job completes the deferred.
    val (foundIface, device) = result.await()

    try {
        // Cancels every search, including the one that found the device.
        searchJobs.values.forEach { it.cancel() }
    } catch (_: CancellationException) {
        // ignore
    }
    // Waits for the winning job to finish after its cancellation before returning.
    searchJobs[foundIface]?.join()

    return device
}
