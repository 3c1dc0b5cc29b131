package vet.inpulse.app.shared.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Application-wide preference keys.
 */
object AppPreferencesKeys {

    /**
     * The key name strings, not the Kotlin property names, identify stored values; renaming a
     * string orphans data already saved under the old name.
     */
    val locale = PreferencesKeys.stringKey("LOCALE")

    val mainThemeMode = PreferencesKeys.stringKey("THEME_MODE")

    /**
     * Stored as "ANALYSIS_THEME_MODE" without the ECG prefix the sibling keys use; keep it so that
     * existing values still resolve.
     */
    val ecgAnalysisThemeMode = PreferencesKeys.stringKey("ANALYSIS_THEME_MODE")

    val ecgAcquisitionThemeMode = PreferencesKeys.stringKey("ECG_ACQUISITION_THEME_MODE")

    /**
     * The property says monitor but the stored name says ANESTHETIC; the string is what must stay
     * fixed.
     */
    val monitorAcquisitionThemeMode = PreferencesKeys.stringKey("ANESTHETIC_ACQUISITION_THEME_MODE")

    val nibpAcquisitionThemeMode = PreferencesKeys.stringKey("NIBP_ACQUISITION_THEME_MODE")

    val useCabreraSystem = PreferencesKeys.booleanKey("USE_CABRERA_SYSTEM")

    val advancedEcgSamplingFrequency = PreferencesKeys.booleanKey("ADVANCED_ECG_SAMPLING_FREQUENCY")

    /**
     * Each transport keeps its own sampling frequency, so changing one does not affect the others.
     */
    val usbSelectedSamplingFrequency = PreferencesKeys.intKey("USB_SELECTED_SAMPLING_FREQUENCY")
    val bluetoothSelectedSamplingFrequency = PreferencesKeys.intKey("BLUETOOTH_SELECTED_SAMPLING_FREQUENCY")
    val wifiSelectedSamplingFrequency = PreferencesKeys.intKey("WIFI_SELECTED_SAMPLING_FREQUENCY")

    val selectedPowerGridFrequency = PreferencesKeys.intKey("SELECTED_POWER_GRID_FREQUENCY")

    val experimentalModeEnabled = PreferencesKeys.booleanKey("EXPERIMENTAL_MODE_ENABLED")

    val chartConfiguration = PreferencesKeys.stringKey("CHART_CONFIGURATION")

    val chartPriorities = PreferencesKeys.stringKey("CHART_PRIORITIES")

    /**
     * A string set holds no order and no duplicates; ordering lives in chartPriorities.
     */
    val chartDisplay = PreferencesKeys.stringSetKey("CHART_DISPLAY")

    val alertsConfiguration = PreferencesKeys.stringKey("ALERTS_CONFIGURATION")

    val userSelectedAccess = PreferencesKeys.stringKey("USER_SELECTED_ACCESS")

    val ecgAnalysisReportFavoriteParameters = PreferencesKeys.stringKey("ECG_ANALYSIS_REPORT_FAVORITE_PARAMETERS")

    val selectedBeepSource = PreferencesKeys.stringKey("SELECTED_BEEP_SOURCE")

    val selectedSummaryEcgPpgSpeed = PreferencesKeys.intKey("MONITOR_SUMMARY_ECG_PPG_SPEED")

    val selectedSummaryEcgGain = PreferencesKeys.intKey("MONITOR_SUMMARY_ECG_GAIN")

    /**
     * A float key, unlike the int keys for the ECG speed and gain.
     */
    val selectedSummaryCapnoSpeed = PreferencesKeys.floatKey("MONITOR_SUMMARY_CAPNO_SPEED")

    val ecgAnalysisFiltersPresets = PreferencesKeys.stringKey("ECG_ANALYSIS_FILTERS_PRESETS")

    val qtcAlgorithm = PreferencesKeys.stringKey("ECG_QTC_ALGORITHM")

    val boundDevice = PreferencesKeys.stringKey("BOUND_DEVICE")
    val knownDevices = PreferencesKeys.stringKey("KNOWN_DEVICES")

    val selectedTemperatureUnit = PreferencesKeys.stringKey("SELECTED_TEMPERATURE_UNIT")

    val selectedGraphicsApi = PreferencesKeys.stringKey("SELECTED_GRAPHICS_API")

    val lastRequestedChannel = PreferencesKeys.stringKey("LAST_REQUESTED_CHANNEL")
}
