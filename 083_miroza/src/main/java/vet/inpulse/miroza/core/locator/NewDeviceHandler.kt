/*
 * Records each device received from upstream with the current time, so the sweep measures a
 * device's age from its latest sighting.
 */
package vet.inpulse.miroza.core.locator

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.onSuccess
import vet.inpulse.miroza.core.device.types.Device

internal class NewDeviceHandler(
    private val devices: MutableMap<Device, Instant>,
    private val channel: Channel<Set<Device>>
) {
    @OptIn(ExperimentalTime::class)
    suspend operator fun invoke(result: ChannelResult<Device>) {
        result.onSuccess {
            it?.let {
                val alreadyFound = it in devices
                logger.i(DeviceFoundMessage(it, alreadyFound))
                devices[it] = Clock.System.now()
                // Re-sightings only refresh the timestamp; the set is published only when a new
                // device appears, and null devices are skipped.
                if (!alreadyFound) channel.send(devices.keys.toSet())
            }
        }
    }
}
