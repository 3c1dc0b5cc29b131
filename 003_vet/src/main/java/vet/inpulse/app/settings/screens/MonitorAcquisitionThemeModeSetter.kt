/*
 * Wraps AppPreferences as a ThemeMode callback, and each call forwards the theme to the monitor
 * acquisition setting without caching anything.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode

private class MonitorAcquisitionThemeModeSetter(private val preferences: AppPreferences) :
    (ThemeMode) -> Unit {
    override fun invoke(theme: ThemeMode) {
        preferences.setMonitorAcquisitionThemeMode(theme)
    }

}
