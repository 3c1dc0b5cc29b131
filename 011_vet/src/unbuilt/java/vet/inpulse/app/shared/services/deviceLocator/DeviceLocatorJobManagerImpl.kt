/*
 * Runs device-discovery flows, one per I/O interface, as coroutines. Jobs from startLocating go
 * into a map keyed by interface so the cancel methods can stop them all later. searchDevice
 * instead starts short-lived child jobs that race to find one MAC address and returns the first
 * device matched.
 */
package vet.inpulse.app.shared.services.deviceLocator

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

public class DeviceLocatorJobManagerImpl(
    private val scope: CoroutineScope,
) : DeviceLocatorJobManager {

    /**
     * Holds only the jobs from startLocating. Entries are removed only by the two cancel methods,
     * which clear the whole map.
     */
    private val locatingJobs: MutableMap<IOOperator.Interface, Job> = mutableMapOf()

    override fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (IOOperator.Interface, List<DeviceAndTime>) -> Unit,
    ) {
        interfacesLocating.forEach { (iface, flow) ->
            locatingJobs[iface] = scope.launch {
                flow.collect { newDevices ->
                    onNewDevices(iface, newDevices)
                }
            }
        }
    }

    override suspend fun searchDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
    ): Device {
        // Search jobs are children of this block, so it cannot return until all of them finish. If
        // no flow ever yields a match, it suspends indefinitely.
        return coroutineScope {
            val deviceFound = CompletableDeferred<Pair<IOOperator.Interface, Device>>()
            val searchJobs = mutableMapOf<IOOperator.Interface, Job>()

            interfacesSearching.forEach { (iface, flow) ->
                searchJobs[iface] = launch {
                    flow.collect { devices ->
                        devices.find { it.device.deviceInfo.macAddress == macAddress }?.let {
                            // Only the first complete call succeeds, so the first match wins and
                            // later matches are ignored.
                            deviceFound.complete(iface to it.device)
                        }
                    }
                }
            }

            val (foundIface, device) = deviceFound.await()

            // Cancel all search jobs once the device is found
            try {
                // Cancelling ends the collect loops; without this, the enclosing coroutineScope
                // would never return.
                searchJobs.values.forEach { it.cancel() }
            } catch (e: CancellationException) {
            }

            // Wait for the job that found the device to finish
            searchJobs[foundIface]?.join()

            device
        }
    }

    override fun cancelLocating() {
        locatingJobs.values.forEach { it.cancel() }
        locatingJobs.clear()
    }

    override suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?) {
        try {
            locatingJobs.values.forEach { it.cancel() }
        } catch (e: CancellationException) {
        }
        // All jobs are cancelled, but only the given interface's job is awaited. A null or unknown
        // interface skips the wait.
        locatingJobs[iface]?.join()
        locatingJobs.clear()
    }
}
