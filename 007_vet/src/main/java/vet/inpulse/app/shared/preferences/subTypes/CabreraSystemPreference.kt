/*
 * Holds the flag for using the Cabrera system as a plain boolean preference that reads as false
 * until a value is stored; implementers mirror it in the useCabreraSystem StateFlow and change it
 * through setUseCabreraSystem.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

internal interface CabreraSystemPreference {
    val useCabreraSystem: StateFlow<Boolean>

    fun setUseCabreraSystem(useCabreraSystem: Boolean)
    val Preferences.useCabreraSystem: Boolean
        get() = this[AppPreferencesKeys.useCabreraSystem] ?: false

    fun MutablePreferences.setUseCabreraSystem(useCabreraSystem: Boolean) {
        this[AppPreferencesKeys.useCabreraSystem] = useCabreraSystem
    }
}
