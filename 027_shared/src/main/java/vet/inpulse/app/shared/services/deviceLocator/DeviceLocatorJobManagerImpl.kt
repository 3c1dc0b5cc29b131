/*
 * Runs device discovery as coroutines, one per interface, each collecting that interface's
 * device-list flow. Continuous locating forwards every emitted list to a callback and keeps its
 * jobs keyed by interface so they can be cancelled later. A one-off lookup races all interfaces
 * for a MAC address and stops once one matches. Both paths share a retry wrapper that reports each
 * non-cancellation failure to the error handler, waits the backoff and collects the flow again.
 */
package vet.inpulse.app.shared.services.deviceLocator

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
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
     * Holds the latest job launched per interface; a later startLocating call for the same
     * interface replaces its entry.
     */
    private val locatingJobs = mutableMapOf<IOOperator.Interface, Job>()

    override fun startLocating(
        interfacesLocating: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
        onNewDevices: (IOOperator.Interface, List<DeviceAndTime>) -> Unit,
    ) {
        interfacesLocating.forEach { (iface, devicesFlow) ->
            locatingJobs[iface] =
                scope.launch {
                    // After a failure the retry wrapper collects the flow again from the start, so
                    // onNewDevices keeps receiving lists.
                    devicesFlow
                        .onEach { onNewDevices(iface, it) }
                        .retryOnInterfaceFailure(iface)
                        .collect()
                }
        }
    }

    override suspend fun locateDevice(
        macAddress: String,
        interfacesSearching: Map<IOOperator.Interface, Flow<List<DeviceAndTime>>>,
    ): Device =
        coroutineScope {
            val result = CompletableDeferred<Pair<IOOperator.Interface, Device>>()
            // One search per interface; the first one that sees the MAC address wins
            val searchJobs =
                interfacesSearching.map { (iface, devicesFlow) ->
                    launch {
                        devicesFlow
                            .onEach { devices ->
                                devices.firstOrNull { it.device.deviceInfo.macAddress == macAddress }?.let {
                                    // Only the first complete call takes effect; later matches
                                    // from other interfaces return false and are ignored.
                                    result.complete(iface to it.device)
                                }
                            }.retryOnInterfaceFailure(iface)
                            .collect()
                    }
                }
            // With an empty map no search runs, so this suspends until the caller is cancelled.
            val (_, device) = result.await()
            // Cancelling the searches lets coroutineScope return instead of waiting on flows that
            // may never end.
            searchJobs.forEach { it.cancel() }
            device
        }

    override fun cancelLocating() {
        locatingJobs.values.forEach { it.cancel() }
        locatingJobs.clear()
    }

    override suspend fun cancelLocatingAndWait(iface: IOOperator.Interface?) {
        try {
            locatingJobs.values.forEach { it.cancel() }
        } catch (_: CancellationException) {
            // Empty on purpose
        }
        // Only the job for iface is awaited; a null iface matches no key, so nothing is joined.
        locatingJobs[iface]?.join()
        locatingJobs.clear()
    }

    private fun Flow<List<DeviceAndTime>>.retryOnInterfaceFailure(
        iface: IOOperator.Interface,
    ): Flow<List<DeviceAndTime>> =
        retryWhen { cause, _ ->
            // Do NOT attempt to restart when coroutine scope is being cancelled
            if (cause is CancellationException) return@retryWhen false

            errorHandler.addInterfaceError(iface, cause)
            // Retries have no limit: each failure is reported, then collection restarts after
            // retryBackoff, 1 second by default.
            delay(retryBackoff)
            true
        }

    private companion object {
        val DEFAULT_RETRY_BACKOFF = 1.seconds
    }
}
