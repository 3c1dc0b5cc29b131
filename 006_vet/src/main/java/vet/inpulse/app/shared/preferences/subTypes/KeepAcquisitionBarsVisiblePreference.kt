/*
 * Exposes the keep-acquisition-bars-visible flag as a StateFlow with a setter. Preferences
 * extensions read and write the Boolean under one AppPreferencesKeys key, and an unset key reads
 * as false.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

interface KeepAcquisitionBarsVisiblePreference {
    val keepAcquisitionBarsVisible: StateFlow<Boolean>
    fun setKeepAcquisitionBarsVisible(enabled: Boolean)

    val Preferences.keepAcquisitionBarsVisible: Boolean
        get() {
            return this[AppPreferencesKeys.keepAcquisitionBarsVisible] ?: false
        }

    fun MutablePreferences.setKeepAcquisitionBarsVisible(enabled: Boolean) {
        this[AppPreferencesKeys.keepAcquisitionBarsVisible] = enabled
    }
}
