/*
 * Adapts a dongle from DongleLocator to the BluetoothScanner base. getAndValidateAdapter looks up
 * the dongle and reports its presence or absence through _detectedIssues. inquiryRemoteDevices
 * opens the dongle and relays each address its inquiry yields. Both getIOOperator overloads wrap a
 * dongle and an address in DesktopBluetoothDongleOperator; the single-argument one runs the
 * adapter lookup again, so it also emits an issue event.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle

import kotlin.io.use
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocator

/**
 * Bluetooth scanner that discovers remote devices through a serial / USB dongle.
 */
class DesktopBluetoothDongleScanner(
    val dongleLocator: DongleLocator,
) : BluetoothScanner<Dongle, RemoteAddress>() {

    override val transport: IOOperator.Interface = IOOperator.Interface.BLUETOOTH_DONGLE

    /** Inquiry timeout passed to the dongle. */
    private val inquiryTimeOut: Int = 12

    /**
     * Every call emits exactly one issue event, whether or not a dongle is found.
     */
    override suspend fun getAndValidateAdapter(): Dongle? {
        val dongle = dongleLocator.getOrFindDongle()
        // The "adapter not found" issue is emitted negated when a dongle is present.
        val event: InterfaceScannerEvent = InterfaceScannerEvent.AdapterNotFound(transport)
            .let { if (dongle != null) it.not() else it }
        _detectedIssues.emit(event)
        if (dongle == null) {
            // With no dongle, the call suspends one second before returning null.
            delay(1.toDuration(DurationUnit.SECONDS))
            return null
        }
        return dongle
    }

    override fun inquiryRemoteDevices(adapter: Dongle): Flow<RemoteAddress> = flow {
        logger.d { "start inquiryRemoteDevices()" }
        // use closes the dongle when the flow completes, fails or is cancelled, so a dongle passed
        // here is closed once collection ends.
        adapter.use { dongle ->
            dongle.open()
            // Addresses are emitted in the order the dongle's inquiry yields them.
            dongle.inquiryDevices(inquiryTimeOut).collect { address -> emit(address) }
        }
    }

    override fun RemoteAddress.getDeviceInterfaceInfo(): DeviceInterfaceInfo.Bluetooth =
        DeviceInterfaceInfo.Bluetooth(this, null)

    override suspend fun getIOOperator(remoteAddress: RemoteAddress): IOOperator? {
        // Returns null without an operator when no dongle is found, after the one-second wait.
        val adapter = getAndValidateAdapter() ?: return null
        return DesktopBluetoothDongleOperator(adapter, remoteAddress)
    }

    override suspend fun getIOOperator(
        adapter: Dongle,
        remoteDevice: RemoteAddress,
    ): IOOperator? = DesktopBluetoothDongleOperator(adapter, remoteDevice)
}
