/*
 * Persists the chosen beep source as its enum constant name, read back with valueOf and defaulting
 * to AUTO while nothing is stored; implementers publish it as a StateFlow and write it through
 * setSelectedBeepSource.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.core.acquisition.modules.BeepSource

internal interface BeepSourcePreference {
    val selectedBeepSource: StateFlow<BeepSource>

    fun setSelectedBeepSource(selectedBeepSource: BeepSource)
    /**
     * The stored text must match a BeepSource constant name for valueOf to resolve it.
     */
    val Preferences.selectedBeepSource: BeepSource
        get() = this[AppPreferencesKeys.selectedBeepSource]?.let { source ->
            BeepSource.valueOf(source)
        } ?: BeepSource.AUTO

    fun MutablePreferences.setSelectedBeepSource(selectedBeepSource: BeepSource) {
        this[AppPreferencesKeys.selectedBeepSource] = selectedBeepSource.name
    }
}
