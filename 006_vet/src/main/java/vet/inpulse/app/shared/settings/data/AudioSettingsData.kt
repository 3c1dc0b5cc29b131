/*
 * Serializable group of ECG, monitoring and alert audio settings; each part falls back to its own
 * Default, so decoding input without a section uses that default.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class AudioSettingsData(
    val ecg: EcgAudioSettings = EcgAudioSettings.Default,
    val monitoring: MonitoringAudioSettings = MonitoringAudioSettings.Default,
    val alerts: AlertsAudioSettings = AlertsAudioSettings.Default,
) {
    companion object {
        val Default = AudioSettingsData()
    }
}
