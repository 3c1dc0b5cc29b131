/*
 * Races one search per interface for a device with the given MAC address. All searches share one
 * CompletableDeferred, and the first to complete it wins. Every job is then cancelled, but only
 * the winner's job is joined.
 */
package vet.inpulse.app.shared.services.deviceLocator

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator.Interface
import vet.inpulse.miroza.core.locator.DeviceAndTime

/**
 * Launch one search per interface. Wait for first source to find device, then cancel all and return device.
 */
internal suspend fun CoroutineScope.locateDeviceSearch(
    interfacesSearching: Map<Interface, Flow<List<DeviceAndTime>>>,
    manager: DeviceLocatorJobManagerImpl,
    macAddress: String
): Device {
    val foundDevice: CompletableDeferred<Pair<Interface, Device>> =
        CompletableDeferred<Pair<Interface, Device>>()
    val deferredJobs: MutableMap<Interface, Job> =
        mutableMapOf<Interface, Job>()

    // Each search runs as a child of the receiver scope, so cancelling that scope also stops it.
    for ((searchInterface, flow) in interfacesSearching) {
        val deferredJob: Job = launch {
            manager.searchOnInterface(
                devices = flow,
                interfaceSearching = searchInterface,
                onFoundDevice = foundDevice,
                macAddress = macAddress
            )
        }
        deferredJobs[searchInterface] = deferredJob
    }
    // With an empty map no job holds the deferred, so this suspends until the caller is cancelled.
    val (sourceIface: Interface, device: Device) = foundDevice.await()

    try {
        deferredJobs.values.forEach { it.cancel() }
    } catch (e: CancellationException) {
        Unit
    }
    // Joining lets the winning job finish its cancellation before the device is returned.
    deferredJobs[sourceIface]?.join()
    return device
}
