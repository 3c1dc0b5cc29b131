/*
 * A scanner bound to one transport: findDeviceCandidates streams ScanResult values given a
 * DeviceInterfaceInfo predicate, and events shares adapter state.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import vet.inpulse.miroza.core.io.IOOperator

interface InterfaceScanner {
    val transport: IOOperator.Interface

    fun findDeviceCandidates(
        validate: (DeviceInterfaceInfo) -> Boolean
    ): Flow<ScanResult>

    val events: SharedFlow<InterfaceScannerEvent>
}
