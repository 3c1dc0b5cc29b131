package vet.inpulse.app.shared.preferences.subTypes

import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Summary chart settings are persisted as raw numbers and parsed back into model types, falling
 * back to each type's default.
 */
interface MonitorSummaryChartsPreference {

    /**
     * Emits the currently selected ECG/PPG chart speed preference
     * for the summary monitor charts.
     */
    val selectedSummaryEcgPpgSpeed: StateFlow<EcgSpeed>

    /**
     * Emits the currently selected ECG chart gain preference
     * for the summary monitor charts.
     */
    val selectedSummaryEcgGain: StateFlow<EcgGain>

    /**
     * Emits the currently selected CapnoChart speed preference
     * for the summary monitor charts.
     */
    val selectedSummaryCapnoSpeed: StateFlow<CapnoSpeed>

    /**
     * Sets the currently selected ECG/PPG chart speed preference
     * for the summary monitor charts.
     */
    fun setSelectedSummaryEcgPpgSpeed(speed: EcgSpeed)

    /**
     * Sets the currently selected ECG chart gain preference
     * for the summary monitor charts.
     */
    fun setSelectedSummaryEcgGain(gain: EcgGain)

    /**
     * Sets the currently selected CapnoChart speed preference
     * for the summary monitor charts.
     */
    fun setSelectedSummaryCapnoSpeed(speed: CapnoSpeed)

    /**
     * A missing key or a value that parse rejects yields EcgSpeed.default.
     */
    fun Preferences.getSelectedSummaryEcgPpgSpeed() =
        this[AppPreferencesKeys.selectedSummaryEcgPpgSpeed]
            ?.let { rawValue -> EcgSpeed.parse(rawValue) }
            ?: EcgSpeed.default

    fun Preferences.getSelectedSummaryEcgGain() =
        this[AppPreferencesKeys.selectedSummaryEcgGain]
            ?.let { rawValue -> EcgGain.parse(rawValue) }
            ?: EcgGain.default

    /**
     * The stored number is a plain value. It is rewrapped as dp before parsing because CapnoSpeed
     * works in Dp units.
     */
    fun Preferences.getSelectedSummaryCapnoSpeed() =
        this[AppPreferencesKeys.selectedSummaryCapnoSpeed]
            ?.let { rawValue -> CapnoSpeed.parse(rawValue.dp) }
            ?: CapnoSpeed.default

    /**
     * Persists speedValue, which getSelectedSummaryEcgPpgSpeed feeds back into EcgSpeed.parse.
     */
    fun MutablePreferences.setSelectedSummaryEcgPpgSpeed(speed: EcgSpeed) {
        this[AppPreferencesKeys.selectedSummaryEcgPpgSpeed] = speed.speedValue
    }

    fun MutablePreferences.setSelectedSummaryEcgGain(gain: EcgGain) {
        this[AppPreferencesKeys.selectedSummaryEcgGain] = gain.gainValue
    }

    /**
     * Unwraps the Dp to its raw value for storage. The read side rewraps it with .dp.
     */
    fun MutablePreferences.setSelectedSummaryCapnoSpeed(speed: CapnoSpeed) {
        this[AppPreferencesKeys.selectedSummaryCapnoSpeed] = speed.speedValue.value
    }
}
