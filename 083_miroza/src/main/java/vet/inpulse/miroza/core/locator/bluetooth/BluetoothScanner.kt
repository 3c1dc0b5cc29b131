/*
 * Scans for Bluetooth devices through an adapter that subclasses supply, and turns each newly seen
 * device that passes validation into a Partial scan result carrying an IO operator. Subclasses
 * provide the adapter lookup, device inquiry, per-device info and operator creation.
 * findDeviceCandidates drives these in a loop, running one inquiry per result, and releases the
 * adapter when the loop ends. Events go out on a shared flow with no replay, so only collectors
 * subscribed at the moment of emission receive them.
 */
package vet.inpulse.miroza.core.locator.bluetooth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

abstract class BluetoothScanner<A, RD> : InterfaceScanner {

    val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * Returning null ends the scan flow at once, without calling releaseAdapter.
     */
    protected abstract suspend fun getAndValidateAdapter(): A?

    protected abstract fun inquiryRemoteDevices(adapter: A): Flow<RD>
    protected abstract fun RD.getDeviceInterfaceInfo(): DeviceInterfaceInfo.Bluetooth
    protected abstract suspend fun getIOOperator(adapter: A, remoteDevice: RD): IOOperator?
    abstract suspend fun getIOOperator(remoteAddress: RemoteAddress): IOOperator?

    protected val _detectedIssues = MutableSharedFlow<InterfaceScannerEvent>(replay = 0)
    override val events: SharedFlow<InterfaceScannerEvent> = _detectedIssues

    override fun findDeviceCandidates(
        validate: (DeviceInterfaceInfo) -> Boolean,
    ): Flow<ScanResult> = flow {
        // This set belongs to one collection of the flow. Addresses are added before validation,
        // so a device that fails validation once is skipped by every later inquiry in the same
        // collection.
        val knownMacAddresses = mutableSetOf<String>()

        val adapter = getAndValidateAdapter() ?: return@flow

        try {
            // Each pass starts a fresh inquiry and stops at the first new, valid device, because
            // firstOrNull cancels the inquiry flow. If the inquiry completes with nothing new, the
            // loop breaks.
            while (currentCoroutineContext().isActive) {
                logger.d { "inquirying devices" }
                // Take the first device not seen before that also passes validation
                val (device, deviceInfo) = inquiryRemoteDevices(adapter)
                    .buffer(0)
                    .mapNotNull { remoteDevice ->
                        remoteDevice.getDeviceInterfaceInfo()
                            .takeUnless { it.remoteAddress.macAddress in knownMacAddresses }
                            ?.let { deviceInfo ->
                                logger.d { "New device found: $deviceInfo ---> knownMacs: $knownMacAddresses" }
                                knownMacAddresses.add(deviceInfo.remoteAddress.macAddress)
                                deviceInfo.takeIf { validate(deviceInfo) }?.also { logger.d { "Device was validated: $it" } }
                                    ?: run {
                                        logger.d { "Device was NOT validated: $deviceInfo" }
                                        null
                                    }
                            }
                            ?.let { remoteDevice to it }
                    }
                    .firstOrNull() ?: break

                if (currentCoroutineContext().isActive) {
                    emit(
                        ScanResult.Partial(
                            (getIOOperator(adapter, device) ?: continue).also {
                                logger.i { "Emitting a scan result for this device: $deviceInfo" }
                            },
                            deviceInfo,
                        ),
                    )
                    yield()
                } else {
                    break
                }
            }
        } catch (ex: Exception) {
            // Cancellation is caught and logged rather than rethrown. Either way, finally still
            // releases the adapter.
            if (ex is CancellationException) {
                logger.i { "findDeviceCandidates was canceled" }
            } else {
                logger.e(ex) { "There was an error trying to find device candidates" }
            }
        } finally {
            releaseAdapter(adapter)
        }
    }

    /**
     * Does nothing by default.
     */
    open suspend fun releaseAdapter(adapter: A) {}
}
