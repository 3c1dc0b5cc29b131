package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.ScanResult

// Maps each partial scan result to its serial interface info, skipping non-serial ones.
internal class DongleLocatorSerialCollector(
    private val downstream: FlowCollector<DeviceInterfaceInfo.Serial>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // This unchecked cast throws ClassCastException for anything that is not a Partial, so
        // upstream must already be filtered, for example through DongleLocatorPartialFlow.
        val partial = value as ScanResult.Partial
        val serial = partial.info as? DeviceInterfaceInfo.Serial
        if (serial != null) {
            downstream.emit(serial)
        }
    }
}
