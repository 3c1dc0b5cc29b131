/*
 * Models the device link lifecycle as four states. Only the connected state carries data: the
 * device's info and the interface in use.
 */
package vet.inpulse.app.shared.data

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInfo

sealed interface DeviceConnectionState {
    data object Disconnecting : DeviceConnectionState
    data object Connecting : DeviceConnectionState
    data object Disconnected : DeviceConnectionState
    data class Connected(
        val deviceInfo: DeviceInfo,
        val iface: IOOperator.Interface,
    ) : DeviceConnectionState
}
