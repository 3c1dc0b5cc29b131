package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo

// Serial interface infos taken from a flow of partial scan results.
internal class DongleLocatorSerialFlow(
    private val upstream: Flow<Any?>,
) : Flow<DeviceInterfaceInfo.Serial> {
    override suspend fun collect(collector: FlowCollector<DeviceInterfaceInfo.Serial>) {
        // Upstream must carry only Partial values. Any other value fails the cast in the collector
        // and ends collection with an exception.
        upstream.collect(DongleLocatorSerialCollector(collector))
    }
}
