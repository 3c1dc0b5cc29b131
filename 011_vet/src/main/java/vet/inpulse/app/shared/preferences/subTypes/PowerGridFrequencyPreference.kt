/*
 * Persists the mains frequency as an integer preference, reading 60 Hz when the key is unset and
 * writing UNKNOWN as 0.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.core.models.utils.UtilityFrequency

interface PowerGridFrequencyPreference {
    val selectedPowerGridFrequency: StateFlow<UtilityFrequency>

    fun setSelectedPowerGridFrequency(selectedPowerGridFrequency: UtilityFrequency)

    /**
     * A missing key gives _60Hz; a stored integer goes through parseValue, and its result is
     * returned unchanged.
     */
    fun Preferences.getSelectedPowerGridFrequency(): UtilityFrequency =
        this[AppPreferencesKeys.selectedPowerGridFrequency]
            ?.let(UtilityFrequency.Companion::parseValue)
            ?: UtilityFrequency._60Hz

    fun MutablePreferences.setSelectedPowerGridFrequency(selectedPowerGridFrequency: UtilityFrequency) {
        // UNKNOWN is stored as 0 instead of its own value; what 0 reads back as rests on
        // parseValue.
        this[AppPreferencesKeys.selectedPowerGridFrequency] =
            if (selectedPowerGridFrequency == UtilityFrequency.UNKNOWN) 0
            else selectedPowerGridFrequency.value
    }
}
