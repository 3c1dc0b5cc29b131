/*
 * Serializable alert audio settings holding only a volume, with a shared Default instance built
 * entirely from default values.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class AlertsAudioSettings(
    val volume: Volume = Volume.default,
) {
    companion object {
        val Default = AlertsAudioSettings()
    }
}
