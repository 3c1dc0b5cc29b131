/*
 * Exposes the current graphics API as a StateFlow with a setter, plus extension helpers that store
 * the enum's name under the selectedGraphicsApi key and read it back.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

/**
 * Graphics API preference helpers.
 */
interface GraphicsApiPreference {

    val selectedGraphicsApi: StateFlow<GraphicsApi>

    fun setSelectedGraphicsApi(selectedGraphicsApi: GraphicsApi)

    fun Preferences.getSelectedGraphicsApi(): GraphicsApi {
        // A missing value or a name no longer in the enum becomes AUTO: for an unknown name,
        // valueOf throws, the catch turns it into null, and the elvis operator supplies AUTO.
        return get(AppPreferencesKeys.selectedGraphicsApi)
            ?.let {
                try { GraphicsApi.valueOf(it) } catch (e: IllegalArgumentException) { null }
            } ?: GraphicsApi.AUTO
    }

    fun MutablePreferences.setSelectedGraphicsApi(selectedGraphicsApi: GraphicsApi) {
        this[AppPreferencesKeys.selectedGraphicsApi] = selectedGraphicsApi.name
    }
}
