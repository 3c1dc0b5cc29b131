/*
 * Runs device-discovery flows for each interface as coroutines. They run either continuously, with
 * one tracked Job per interface, or as a one-off search for a single MAC address. Both paths pass
 * each flow through the same retry wrapper, which reports failures to the error handler and
 * resubscribes after a backoff. Continuous jobs stay in the map until a cancel method clears it.
 */
package vet.inpulse.app.shared.services.deviceLocator

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime

internal class DeviceLocatorJobManagerImpl(
    private val scope: CoroutineScope,
    private val errorHandler: DeviceLocatorErrorHandler,
    private val retryBackoff: Duration = DEFAULT_RETRY_BACKOFF,
) : DeviceLocatorJobManager {

    /**
     * Holds at most one Job per interface; an entry is only replaced by startLocating or removed
     * by a cancel method.
     */
    private val locatingJobs = mutableMapOf<IOOperator.Interface, Job>()

    // Continuous locating
    override fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (IOOperator.Interface, List<DeviceAndTime>) -> Unit,
    ) {
        for ((iface, flow) in interfacesLocating) {
            // A second call for an interface already in the map cancels its previous Job first.
            locatingJobs[iface]?.cancel()
            locatingJobs[iface] = scope.launch {
                flow.onEach { onNewDevices(iface, it) }
                    .retryOnInterfaceFailure(iface)
                    .collect()
            }
        }
    }

    // One-off device lookup
    override suspend fun locateDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
    ): Device? = coroutineScope {
        // The first interface to report the address completes this; later complete calls return
        // false, so the first match wins.
        val result = CompletableDeferred<Pair<IOOperator.Interface, Device>>()
        val searchJobs = interfacesSearching.map { (iface, flow) ->
            launch {
                flow.onEach { devices ->
                    devices.find { it.device.deviceInfo.macAddress == macAddress }
                        ?.let { result.complete(iface to it.device) }
                }.retryOnInterfaceFailure(iface).collect()
            }
        }
        // Suspends until some search flow emits a list containing the requested MAC address.
        val (_, device) = result.await()
        // The search flows never finish on their own
        searchJobs.forEach { it.cancel() }
        // coroutineScope returns this only after the cancelled search children have finished.
        device
    }

    override fun cancelLocating() {
        locatingJobs.values.forEach { it.cancel() }
        locatingJobs.clear()
    }

    override suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?) {
        try {
            locatingJobs.values.forEach { it.cancel() }
        } catch (_: CancellationException) { }

        // Every job was cancelled above, but only the job for the given interface is awaited; a
        // null or unknown key skips the wait.
        locatingJobs[iface]?.join()
        locatingJobs.clear()
    }

    // Retries failed flows with a backoff delay. Cancellation stops retrying without reporting an error.
    private fun Flow<List<DeviceAndTime>>.retryOnInterfaceFailure(
        iface: IOOperator.Interface,
    ): Flow<List<DeviceAndTime>> = retryWhen { cause, _ ->
        if (cause is CancellationException) return@retryWhen false
        // The error is reported before waiting, so a flow that keeps failing under the default
        // backoff reports about one error per second.
        errorHandler.addInterfaceError(iface, cause)
        delay(retryBackoff)
        // Returning true resubscribes to the upstream flow from the start.
        true
    }

    private companion object {
        val DEFAULT_RETRY_BACKOFF = 1.toDuration(DurationUnit.SECONDS)
    }
}
