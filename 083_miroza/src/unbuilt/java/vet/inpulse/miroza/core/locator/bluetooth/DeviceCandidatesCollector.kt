/*
 * Turns a stream of scan results into a stream of new, accepted devices, each paired with its
 * Bluetooth interface info. The scanner supplies that info and the logger. The caller owns the
 * known-address set and shares it with this collector.
 */
package vet.inpulse.miroza.core.locator.bluetooth

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo

// Forwards each device seen for the first time that passes validation, paired with its interface info.
class DeviceCandidatesCollector<T, RD : SpecificDevice> (
    private val downstream: FlowCollector<Pair<T, DeviceInterfaceInfo.Bluetooth>>,
    private val scanner: BluetoothScanner<RD>,
    private val knownMacAddresses: MutableSet<String>,
    private val validate: (deviceInfo: DeviceInterfaceInfo.Bluetooth) -> Boolean
) : FlowCollector<T> {
    /**
     * Set.add returns false for an address already present, so duplicates are dropped before
     * validation runs. An address is recorded even when validation rejects it, so that device is
     * never offered again while the set keeps it.
     */
    override suspend fun emit(value: T) {
        val deviceInterfaceInfo = scanner.getDeviceInterfaceInfo(value as RD)
        val transmissionCandidate = if (knownMacAddresses.add(deviceInterfaceInfo.remoteAddress.macAddress)) {
            scanner.logger.d { "New device found: $deviceInterfaceInfo, known addresses: $knownMacAddresses" }
            if (validate(deviceInterfaceInfo)) {
                scanner.logger.d { "Device accepted: $deviceInterfaceInfo" }
                value to deviceInterfaceInfo
            } else {
                scanner.logger.d { "Device rejected: $deviceInterfaceInfo" }
                null
            }
        } else {
            null
        }

        transmissionCandidate?.let {
            // Only new, validated devices reach downstream. Other values are skipped without
            // emitting anything.
            downstream.emit(it)
        }
    }
}
