package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.core.models.utils.UtilityFrequency

/**
 * Persists the mains frequency as an integer value.
 */
interface PowerGridFrequencyPreference {

    /**
     * Emits the currently selected power grid frequency user preference.
     */
    val selectedPowerGridFrequency: StateFlow<UtilityFrequency>

    /**
     * Sets the power grid frequency preference.
     */
    fun setSelectedPowerGridFrequency(selectedPowerGridFrequency: UtilityFrequency)

    /**
     * The selected power grid frequency. Default: [UtilityFrequency.UNKNOWN].
     */
    fun Preferences.getSelectedPowerGridFrequency(): UtilityFrequency {
        // A missing key falls back to UNKNOWN. A stored value goes through parseValue.
        return this[AppPreferencesKeys.selectedPowerGridFrequency]
            ?.let { electricalNetworkFrequencyValue ->
                UtilityFrequency.parseValue(electricalNetworkFrequencyValue)
            } ?: UtilityFrequency.UNKNOWN
    }

    /**
     * Sets the power grid frequency preference.
     */
    fun MutablePreferences.setSelectedPowerGridFrequency(selectedPowerGridFrequency: UtilityFrequency) {
        // UNKNOWN is written explicitly as 0 instead of through its value property, so the stored
        // sentinel is fixed at 0 whatever value UNKNOWN carries.
        this[AppPreferencesKeys.selectedPowerGridFrequency] =  when (selectedPowerGridFrequency) {
            UtilityFrequency.UNKNOWN -> 0
            else -> selectedPowerGridFrequency.value
        }
    }
}
