/*
 * Keeps the alert settings as one JSON string in the preferences store, decoded into
 * AlertsSettingsData on read and encoded whole on write; implementers expose the current value as
 * alertsConfig and save changes through setAlertsConfiguration.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.app.shared.settings.data.AlertsSettingsData

private val json: Json = Json

internal interface AlertsConfigurationPreference {
    val alertsConfig: StateFlow<AlertsSettingsData>

    fun setAlertsConfiguration(alertsSettingsData: AlertsSettingsData)
    /**
     * An absent key yields AlertsSettingsData.default, which is not written back to the store.
     */
    val Preferences.alertsConfig: AlertsSettingsData
        get() = this[AppPreferencesKeys.alertsConfiguration]?.let(json::decodeFromString)
            ?: AlertsSettingsData.default

    fun MutablePreferences.setAlertsConfiguration(config: AlertsSettingsData) {
        this[AppPreferencesKeys.alertsConfiguration] = json.encodeToString(config)
    }
}
