/*
 * Declares the experimental-mode switch as a StateFlow with a setter, plus default helpers that
 * read and write its Boolean in Preferences.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

interface ExperimentalModePreference {

    val experimentalModeEnabled: StateFlow<Boolean>

    fun setExperimentalMode(enabled: Boolean)

    /**
     * An unset key reads as false, so experimental mode starts disabled.
     */
    fun Preferences.getExperimentalModeEnabled() =
        this[AppPreferencesKeys.experimentalModeEnabled] ?: false

    fun MutablePreferences.setExperimentalMode(enabled: Boolean) {
        this[AppPreferencesKeys.experimentalModeEnabled] = enabled
    }
}
