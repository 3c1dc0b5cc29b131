package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.app.shared.settings.data.AudioSettingsData

private val json: Json = Json

interface AudioConfigurationPreference {
    val audioConfig: StateFlow<AudioSettingsData>
    fun setAudioConfiguration(audioSettingsData: AudioSettingsData)

    /**
     * Read side of the audio settings; an absent key yields AudioSettingsData.Default rather than
     * null.
     */
    val Preferences.audioConfig: AudioSettingsData
        get() {
            val stored = this[AppPreferencesKeys.audioConfiguration] ?: return AudioSettingsData.Default
            // A stored string that cannot be decoded falls back to the default, the same as when no
            // value is stored.
            return try {
                json.decodeFromString<AudioSettingsData>(stored)
            } catch (e: IllegalArgumentException) {
                AudioSettingsData.Default
            }
        }

    /**
     * Stores the settings as one JSON string under a single key, so every field is replaced
     * together.
     */
    fun MutablePreferences.setAudioConfiguration(config: AudioSettingsData) {
        val encoded = json.encodeToString(config)
        this[AppPreferencesKeys.audioConfiguration] = encoded
    }
}
