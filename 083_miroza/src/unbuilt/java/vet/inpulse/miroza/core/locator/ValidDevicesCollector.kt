/*
 * Forwards device sets from a producer coroutine to a FlowCollector through a buffered channel, so
 * collection and production run concurrently.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Instant
import vet.inpulse.miroza.core.device.types.Device

private suspend fun CoroutineScope.collectValidDevices(
    originalFlow: Flow<Device>,
    period: Long,
    devices: MutableMap<Device, Instant>,
    expirationTime: Duration,
    collector: FlowCollector<Set<Device>>
) {
    val channel = Channel<Set<Device>>(Channel.BUFFERED)
    // Child of this scope, so cancelling the scope also stops production.
    launch {
        sendValidDevices(originalFlow, period, channel, devices, expirationTime)
    }
    // Exits when the scope is cancelled or the channel is closed and drained.
    while (isActive && !channel.isClosedForReceive) {
        // receiveCatching yields a failed result instead of throwing on close; null loops back to
        // recheck the condition.
        val devices = channel.receiveCatching().getOrNull() ?: continue
        collector.emit(devices)
    }
}
