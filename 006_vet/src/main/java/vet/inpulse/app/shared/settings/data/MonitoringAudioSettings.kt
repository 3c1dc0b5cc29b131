/*
 * Serializable settings for monitoring audio: a frequency band defaulting to 600–1000 Hz plus a
 * volume, with 200–1500 Hz limit constants and a shared default instance.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class MonitoringAudioSettings(
    val bandMinHz: Float = 600f,
    val bandMaxHz: Float = 1000f,
    val volume: Volume = Volume.default,
) {
    companion object {
        const val MIN_HZ: Float = 200f
        const val MAX_HZ: Float = 1500f

        val Default: MonitoringAudioSettings = MonitoringAudioSettings()
    }
}
