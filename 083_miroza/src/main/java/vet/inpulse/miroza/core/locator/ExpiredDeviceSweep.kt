/*
 * On each successful timer tick, removes devices whose last sighting is older than expirationTime
 * and publishes the remaining set, logging before and after.
 */
package vet.inpulse.miroza.core.locator

import kotlin.time.Clock
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.onSuccess
import vet.inpulse.miroza.core.device.types.Device

internal class ExpiredDeviceSweep(
    private val devices: MutableMap<Device, Instant>,
    private val channel: Channel<Set<Device>>,
    private val expirationTime: Duration
) {
    @OptIn(ExperimentalTime::class)
    suspend operator fun invoke(result: ChannelResult<ComparableTimeMark>) {
        result.onSuccess {
            logger.i(ExpiredDeviceCheckMessage)
            // The comparison is strictly greater: with expirationTime 30s, a device seen 45s ago
            // is dropped while one seen exactly 30s ago stays.
            val toRemove = devices.filterValues { Clock.System.now() - it > expirationTime }
            if (toRemove.isNotEmpty()) {
                logger.i(ExcludedDevicesMessage(toRemove))
                // toRemove is a separate map returned by filterValues, so devices is not changed
                // while it is being iterated.
                toRemove.keys.forEach { devices.remove(it) }
                // Sends a snapshot of the device keys; a send happens only when something was
                // removed.
                channel.send(devices.keys.toSet())
            }
        }
    }
}
