/*
 * Keeps a theme mode for the main screen and four acquisition and analysis screens, exposing each
 * as a StateFlow with a setter and, for four of them, a toggle. Extension helpers read and write
 * each mode in DataStore preferences under its own AppPreferencesKeys key, storing the enum
 * constant's name as a string. Every reader goes through getTheme, so reading and writing must
 * share that name encoding.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.preferences.AppPreferencesKeys

interface ThemePreference {
    val mainThemeMode: StateFlow<ThemeMode>
    val ecgAcquisitionThemeMode: StateFlow<ThemeMode>
    val nibpAcquisitionThemeMode: StateFlow<ThemeMode>
    val monitorAcquisitionThemeMode: StateFlow<ThemeMode>
    val ecgAnalysisThemeMode: StateFlow<ThemeMode>

    fun setMainThemeMode(mode: ThemeMode)
    fun setEcgAcquisitionThemeMode(mode: ThemeMode)
    fun toggleEcgAcquisitionThemeMode()
    fun setNibpAcquisitionThemeMode(mode: ThemeMode)
    fun toggleNibpAcquisitionThemeMode()
    fun setMonitorAcquisitionThemeMode(mode: ThemeMode)
    fun toggleMonitorAcquisitionThemeMode()
    fun setEcgAnalysisThemeMode(mode: ThemeMode)
    fun toggleEcgAnalysisThemeMode()

    /**
     * Each Preferences reader falls back to ThemeMode.SYSTEM when its key has never been written.
     */
    val Preferences.mainThemeMode: ThemeMode
        get() = getTheme(this, AppPreferencesKeys.mainThemeMode)

    val Preferences.ecgAcquisitionThemeMode: ThemeMode
        get() = getTheme(this, AppPreferencesKeys.ecgAcquisitionThemeMode)

    val Preferences.nibpAcquisitionThemeMode: ThemeMode
        get() = getTheme(this, AppPreferencesKeys.nibpAcquisitionThemeMode)

    val Preferences.monitorAcquisitionThemeMode: ThemeMode
        get() = getTheme(this, AppPreferencesKeys.monitorAcquisitionThemeMode)

    val Preferences.ecgAnalysisThemeMode: ThemeMode
        get() = getTheme(this, AppPreferencesKeys.ecgAnalysisThemeMode)

    /**
     * Persists the constant's name, so renaming a ThemeMode constant leaves earlier stored values
     * unreadable by getTheme.
     */
    fun MutablePreferences.setMainThemeMode(themeMode: ThemeMode) {
        this[AppPreferencesKeys.mainThemeMode] = themeMode.name
    }

    fun MutablePreferences.setEcgAcquisitionThemeMode(themeMode: ThemeMode) {
        this[AppPreferencesKeys.ecgAcquisitionThemeMode] = themeMode.name
    }

    fun MutablePreferences.setNibpAcquisitionThemeMode(themeMode: ThemeMode) {
        this[AppPreferencesKeys.nibpAcquisitionThemeMode] = themeMode.name
    }

    fun MutablePreferences.setMonitorAcquisitionThemeMode(themeMode: ThemeMode) {
        this[AppPreferencesKeys.monitorAcquisitionThemeMode] = themeMode.name
    }

    fun MutablePreferences.setEcgAnalysisThemeMode(themeMode: ThemeMode) {
        this[AppPreferencesKeys.ecgAnalysisThemeMode] = themeMode.name
    }

    /**
     * An absent key gives SYSTEM, and a stored "SYSTEM" parses back to SYSTEM; any string matching
     * no constant makes valueOf throw IllegalArgumentException rather than fall back.
     */
    private fun getTheme(preferences: Preferences, key: Preferences.Key<String>): ThemeMode {
        return preferences[key]?.let { ThemeMode.valueOf(it) } ?: ThemeMode.SYSTEM
    }
}
