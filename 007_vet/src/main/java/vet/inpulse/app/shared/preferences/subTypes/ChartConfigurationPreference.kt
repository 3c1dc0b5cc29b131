/*
 * Stores chart settings as a single JSON string: the Preferences extension decodes it into
 * ChartSettingsData and the MutablePreferences extension encodes the whole object back, so each
 * write replaces every field at once.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.app.shared.settings.data.ChartSettingsData

private val json: Json = Json

internal interface ChartConfigurationPreference {
    val chartConfig: StateFlow<ChartSettingsData>

    fun setChartConfiguration(chartSettingsData: ChartSettingsData)
    /**
     * An absent key yields ChartSettingsData.default, which is not written back to the store.
     */
    val Preferences.chartConfig: ChartSettingsData
        get() = this[AppPreferencesKeys.chartConfiguration]?.let(json::decodeFromString)
            ?: ChartSettingsData.default

    fun MutablePreferences.setChartConfiguration(config: ChartSettingsData) {
        this[AppPreferencesKeys.chartConfiguration] = json.encodeToString(config)
    }
}
