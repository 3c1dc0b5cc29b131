/*
 * Persists the temperature unit as its enum constant name, defaulting to CELSIUS on read.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

interface TemperatureUnitPreference {
    val selectedTemperatureUnit: StateFlow<TemperatureUnit>

    fun setSelectedTemperatureUnit(selectedTemperatureUnit: TemperatureUnit)

    /**
     * A missing key and a stored name matching no constant both end at CELSIUS.
     */
    fun Preferences.getSelectedTemperatureUnit(): TemperatureUnit =
        this[AppPreferencesKeys.selectedTemperatureUnit]
            ?.let {
                // valueOf matches names exactly and is case-sensitive, so "celsius" fails here and
                // becomes null, then CELSIUS.
                try {
                    TemperatureUnit.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            ?: TemperatureUnit.CELSIUS

    fun MutablePreferences.setSelectedTemperatureUnit(selectedTemperatureUnit: TemperatureUnit) {
        // Writes the constant name, the same string valueOf reads back.
        this[AppPreferencesKeys.selectedTemperatureUnit] = selectedTemperatureUnit.name
    }
}
