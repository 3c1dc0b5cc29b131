/*
 * Declares the typed DataStore keys under which the app's settings are saved and read, shared so
 * every reader and writer uses the same name and value type. Each key fixes a stored name and a
 * type: string, boolean, int, float or string set. Stored names need not match property names, and
 * changing a string here leaves values saved under the old name unread.
 */
package vet.inpulse.app.shared.preferences

import androidx.datastore.preferences.core.PreferencesKeys

object AppPreferencesKeys {
    val locale = PreferencesKeys.stringKey("LOCALE")
    val mainThemeMode = PreferencesKeys.stringKey("THEME_MODE")
    val ecgAnalysisThemeMode = PreferencesKeys.stringKey("ANALYSIS_THEME_MODE")
    val ecgAcquisitionThemeMode = PreferencesKeys.stringKey("ECG_ACQUISITION_THEME_MODE")
    /**
     * Stored under the anesthetic name rather than a monitor name, which the property name does
     * not show.
     */
    val monitorAcquisitionThemeMode = PreferencesKeys.stringKey("ANESTHETIC_ACQUISITION_THEME_MODE")
    val nibpAcquisitionThemeMode = PreferencesKeys.stringKey("NIBP_ACQUISITION_THEME_MODE")
    val useCabreraSystem = PreferencesKeys.booleanKey("USE_CABRERA_SYSTEM")
    val advancedEcgSamplingFrequency = PreferencesKeys.booleanKey("ADVANCED_ECG_SAMPLING_FREQUENCY")
    /**
     * Sampling frequency is kept separately for each connection type (USB, Bluetooth, Wi-Fi), each
     * as its own int.
     */
    val usbSelectedSamplingFrequency = PreferencesKeys.intKey("USB_SELECTED_SAMPLING_FREQUENCY")
    val bluetoothSelectedSamplingFrequency = PreferencesKeys.intKey("BLUETOOTH_SELECTED_SAMPLING_FREQUENCY")
    val wifiSelectedSamplingFrequency = PreferencesKeys.intKey("WIFI_SELECTED_SAMPLING_FREQUENCY")
    val selectedPowerGridFrequency = PreferencesKeys.intKey("SELECTED_POWER_GRID_FREQUENCY")
    val experimentalModeEnabled = PreferencesKeys.booleanKey("EXPERIMENTAL_MODE_ENABLED")
    val chartConfiguration = PreferencesKeys.stringKey("CHART_CONFIGURATION")
    val chartPriorities = PreferencesKeys.stringKey("CHART_PRIORITIES")
    /**
     * Unlike its neighbours, this holds a set of strings rather than one string.
     */
    val chartDisplay = PreferencesKeys.stringSetKey("CHART_DISPLAY")
    val alertsConfiguration = PreferencesKeys.stringKey("ALERTS_CONFIGURATION")
    val userSelectedAccess = PreferencesKeys.stringKey("USER_SELECTED_ACCESS")
    val ecgAnalysisReportFavoriteParameters = PreferencesKeys.stringKey("ECG_ANALYSIS_REPORT_FAVORITE_PARAMETERS")
    val selectedBeepSource = PreferencesKeys.stringKey("SELECTED_BEEP_SOURCE")
    val selectedSummaryEcgPpgSpeed = PreferencesKeys.intKey("MONITOR_SUMMARY_ECG_PPG_SPEED")
    val selectedSummaryEcgGain = PreferencesKeys.intKey("MONITOR_SUMMARY_ECG_GAIN")
    /**
     * Float, whereas the summary ECG/PPG speed and gain keys above are ints.
     */
    val selectedSummaryCapnoSpeed = PreferencesKeys.floatKey("MONITOR_SUMMARY_CAPNO_SPEED")
    val ecgAnalysisFiltersPresets = PreferencesKeys.stringKey("ECG_ANALYSIS_FILTERS_PRESETS")
    val qtcAlgorithm = PreferencesKeys.stringKey("ECG_QTC_ALGORITHM")
    val boundDevice = PreferencesKeys.stringKey("BOUND_DEVICE")
}
