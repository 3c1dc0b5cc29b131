/*
 * Wraps a source flow so that collecting it yields only first-seen devices that pass validation.
 */
package vet.inpulse.miroza.core.locator.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo

class DeviceCandidatesFlow<T, RD : SpecificDevice>(
    private val source: Flow<T>,
    private val scanner: BluetoothScanner<RD>,
    private val knownMacAddresses: MutableSet<String>,
    private val validate: (deviceInfo: DeviceInterfaceInfo.Bluetooth) -> Boolean
) : Flow<Pair<T, DeviceInterfaceInfo.Bluetooth>> {
    /**
     * Each collection wraps the collector in a new DeviceCandidatesCollector that shares the same
     * known-address set. A later collection therefore skips addresses already seen, unless the
     * owner clears the set.
     */
    override suspend fun collect(collector: FlowCollector<Pair<T, DeviceInterfaceInfo.Bluetooth>>) {
        source.collect(
            DeviceCandidatesCollector(
                collector,
                scanner,
                knownMacAddresses,
                validate
            )
        )
    }
}
