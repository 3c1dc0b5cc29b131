/*
 * Declares the typed DataStore keys under which app settings are saved and read; helpers such as
 * GraphicsApiPreference read and write through them. Each key pairs a stored name with a value
 * type, so a value must be written and read with the same key.
 */
package vet.inpulse.app.shared.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Application-wide preference keys.
 */
object AppPreferencesKeys {

    /**
     * The string given to each key is the name saved on disk. Renaming it leaves earlier values
     * unread. All names here are distinct and must stay so, since two keys with one name would
     * share a single stored entry.
     */
    val locale = stringPreferencesKey("LOCALE")

    val mainThemeMode = stringPreferencesKey("THEME_MODE")

    /**
     * Stored under a name without the ECG prefix, unlike the acquisition keys below it; keep the
     * string so saved values still load.
     */
    val ecgAnalysisThemeMode = stringPreferencesKey("ANALYSIS_THEME_MODE")

    val ecgAcquisitionThemeMode = stringPreferencesKey("ECG_ACQUISITION_THEME_MODE")

    val monitorAcquisitionThemeMode = stringPreferencesKey("ANESTHETIC_ACQUISITION_THEME_MODE")

    val nibpAcquisitionThemeMode = stringPreferencesKey("NIBP_ACQUISITION_THEME_MODE")

    val useCabreraSystem = booleanPreferencesKey("USE_CABRERA_SYSTEM")

    val advancedEcgSamplingFrequency = booleanPreferencesKey("ADVANCED_ECG_SAMPLING_FREQUENCY")

    /**
     * One frequency per connection type, each under its own key, so changing one leaves the others
     * untouched.
     */
    val usbSelectedSamplingFrequency = intPreferencesKey("USB_SELECTED_SAMPLING_FREQUENCY")
    val bluetoothSelectedSamplingFrequency = intPreferencesKey("BLUETOOTH_SELECTED_SAMPLING_FREQUENCY")
    val wifiSelectedSamplingFrequency = intPreferencesKey("WIFI_SELECTED_SAMPLING_FREQUENCY")

    val selectedPowerGridFrequency = intPreferencesKey("SELECTED_POWER_GRID_FREQUENCY")

    val experimentalModeEnabled = booleanPreferencesKey("EXPERIMENTAL_MODE_ENABLED")

    val chartConfiguration = stringPreferencesKey("CHART_CONFIGURATION")

    val chartPriorities = stringPreferencesKey("CHART_PRIORITIES")

    /**
     * A set of strings: order is not kept and duplicates collapse, unlike the single-string chart
     * keys beside it.
     */
    val chartDisplay = stringSetPreferencesKey("CHART_DISPLAY")

    val alertsConfiguration = stringPreferencesKey("ALERTS_CONFIGURATION")

    val userSelectedAccess = stringPreferencesKey("USER_SELECTED_ACCESS")

    val ecgAnalysisReportFavoriteParameters = stringPreferencesKey("ECG_ANALYSIS_REPORT_FAVORITE_PARAMETERS")

    val selectedBeepSource = stringPreferencesKey("SELECTED_BEEP_SOURCE")

    val selectedSummaryEcgPpgSpeed = intPreferencesKey("MONITOR_SUMMARY_ECG_PPG_SPEED")

    val selectedSummaryEcgGain = intPreferencesKey("MONITOR_SUMMARY_ECG_GAIN")

    /**
     * A float, while the other summary speed and gain are ints.
     */
    val selectedSummaryCapnoSpeed = floatPreferencesKey("MONITOR_SUMMARY_CAPNO_SPEED")

    val ecgAnalysisFiltersPresets = stringPreferencesKey("ECG_ANALYSIS_FILTERS_PRESETS")

    val qtcAlgorithm = stringPreferencesKey("ECG_QTC_ALGORITHM")

    val boundDevice = stringPreferencesKey("BOUND_DEVICE")
    val knownDevices = stringPreferencesKey("KNOWN_DEVICES")

    val selectedTemperatureUnit = stringPreferencesKey("SELECTED_TEMPERATURE_UNIT")

    val selectedGraphicsApi = stringPreferencesKey("SELECTED_GRAPHICS_API")

    val lastRequestedChannel = stringPreferencesKey("LAST_REQUESTED_CHANNEL")

    val audioConfiguration = stringPreferencesKey("AUDIO_CONFIGURATION")

    val keepAcquisitionBarsVisible = booleanPreferencesKey("KEEP_ACQUISITION_BARS_VISIBLE")

    val pdfGenerationEngine = stringPreferencesKey("PDF_GENERATION_ENGINE")
}
