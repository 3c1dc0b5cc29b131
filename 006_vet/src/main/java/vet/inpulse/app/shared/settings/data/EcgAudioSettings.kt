package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable

/**
 * [frequency] controls the pitch of the ECG beep; [volume] gates loudness.
 */
@Serializable
data class EcgAudioSettings(
    val frequency: BeepFrequency = BeepFrequency.Default,
    val volume: Volume = Volume.default,
) {
    /**
     * Holds BeepFrequency.Default and Volume.Default, so every default-constructed settings object
     * shares these instances.
     */
    companion object {
        val Default: EcgAudioSettings = EcgAudioSettings()
    }
}
