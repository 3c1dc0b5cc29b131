/*
 * Tracks which devices are currently present and publishes each changed set on channel. Incoming
 * devices and periodic ticks are multiplexed in one loop: NewDeviceHandler records sightings and
 * ExpiredDeviceSweep drops stale ones. Both share the devices map and the output channel, so they
 * run on this one coroutine, one at a time.
 */
package vet.inpulse.miroza.core.locator

import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.util.collectAsChannel
import vet.inpulse.miroza.core.util.timeInterval

internal class DeviceTracker(
    private val originalFlow: Flow<Device>,
    private val period: Duration,
    private val channel: Channel<Set<Device>>,
    private val devices: MutableMap<Device, Instant>,
    private val expirationTime: Duration
) {
    suspend fun track(scope: CoroutineScope) {
        val upstream = originalFlow.collectAsChannel(scope)
        val intervals = timeInterval(period).collectAsChannel(scope)
        val channelSweep = ExpiredDeviceSweep(devices, channel, expirationTime)
        val deviceHandler = NewDeviceHandler(devices, channel)
        try {
            // Stops when the scope is cancelled or either source closes; a closed source still
            // reaches its handler as a failed result, which the handlers ignore.
            while (scope.isActive && !upstream.isClosedForReceive && !intervals.isClosedForReceive) {
                select {
                    intervals.onReceiveCatching { channelSweep(it) }
                    upstream.onReceiveCatching { deviceHandler(it) }
                }
            }
        } finally {
            // Release both sources and close the output even when the loop fails
            intervals.cancel()
            upstream.cancel()
            channel.close()
        }
    }
}
