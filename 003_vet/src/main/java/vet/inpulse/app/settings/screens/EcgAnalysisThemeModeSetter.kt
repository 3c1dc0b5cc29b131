/*
 * Acts as a ThemeMode callback that stores each chosen theme as the ECG analysis theme in
 * AppPreferences, keeping no state.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode

private class EcgAnalysisThemeModeSetter(private val preferences: AppPreferences) :
    (ThemeMode) -> Unit {
    override fun invoke(themeMode: ThemeMode) {
        preferences.setEcgAnalysisThemeMode(themeMode)
    }

}
