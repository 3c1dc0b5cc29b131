/*
 * Supplies a desktop Bluetooth dongle as the scanner's adapter, runs device inquiries through it
 * and builds IO operators for the remote addresses. The adapter is whatever the mutable dongle
 * field holds. Each validation emits an adapter-not-found issue, or its negation when a dongle is
 * present. An inquiry opens the dongle inside use, so it is closed when the inquiry ends. A
 * DongleException clears the field, so later validations report the adapter as missing.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.Dongle

class DesktopBluetoothDongleScanner : BluetoothDongleScanner<Dongle, RemoteAddress>() {
    override var dongle: Dongle? = null
    private val inquiryTimeOut = 12

    override suspend fun getAndValidateAdapter(): Dongle? {
        // Reads the field once so the null check and the returned value are the same dongle.
        val dongle = dongle

        // Reports the adapter as missing, or clears that issue when a dongle is present
        _detectedIssues.emit(
            InterfaceScannerEvent.AdapterNotFound(transport)
                .let { adapterNotFoundEvent -> if (dongle != null) adapterNotFoundEvent.not() else adapterNotFoundEvent }
        )

        return dongle
    }

    override fun inquiryRemoteDevices(adapter: Dongle): Flow<RemoteAddress> = flow {
        logger.d { "start inquiryRemoteDevices()" }

        try {
            adapter.use {
                it.open()

                // A dongle that is not ready must have its SPP connection stopped before an inquiry
                if (!it.isReady()) {
                    if (it.stopSPPconnection().not()) {
                        // When stopping SPP fails, this leaves use and the flow completes with no
                        // addresses and no error.
                        return@use
                    }
                }

                it.inquiryDevices(inquiryTimeOut).collect { remoteAddress -> emit(remoteAddress) }
            }
        } catch (e: DongleException) {
            logger.w(e) { "failed to inquiry remote devices" }
            // Clearing the field makes getIOOperator(remoteAddress) return null until a dongle is
            // assigned again.
            dongle = null
        }
    }

    override fun RemoteAddress.getDeviceInterfaceInfo(): DeviceInterfaceInfo.Bluetooth = DeviceInterfaceInfo.Bluetooth(this, null)

    override suspend fun getIOOperator(adapter: Dongle, remoteDevice: RemoteAddress): IOOperator? =
        DesktopBluetoothDongleOperator(adapter, remoteDevice)

    /**
     * Resolves the adapter first, which also emits the adapter issue event; it returns null when
     * no dongle is set.
     */
    public override suspend fun getIOOperator(remoteAddress: RemoteAddress): IOOperator? {
        val dongle = getAndValidateAdapter() ?: return null
        return DesktopBluetoothDongleOperator(dongle, remoteAddress)
    }
}
