/*
 * Forwards a device's connection status into a shared state flow until collection ends; the
 * finally block then sets it to Disconnected, also on cancellation or failure.
 */
package vet.inpulse.core.acquisition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatus

internal suspend fun CoroutineScope.collectConnectionStatus(device: Device, connectionStatus: MutableStateFlow<ChannelStatus>) {
    try {
        device.connectionStatus.collect { connectionStatus.emit(it) }
    } finally {
        connectionStatus.value = ChannelStatus.Disconnected
    }
}
