/*
 * Keeps the app's settings in one preferences DataStore file and exposes each setting as a
 * StateFlow that callers can read at once or observe. Each flow maps the DataStore's data stream
 * through a Preferences extension and is shared eagerly in a private scope. So each flow holds a
 * hard-coded fallback until the file is first read, then follows every later change. Writes go the
 * other way: each setter launches a coroutine that runs one DataStore edit, and the new value
 * reaches callers only through the matching flow once DataStore emits it. The selected access is
 * stored as JSON text through a pair of private extension properties at the end of the file.
 */
package vet.inpulse.app.shared.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.data.DeviceInterface
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.subTypes.AudioConfigurationPreference
import vet.inpulse.app.shared.preferences.subTypes.GraphicsApi
import vet.inpulse.app.shared.preferences.subTypes.GraphicsApiPreference
import vet.inpulse.app.shared.preferences.subTypes.KeepAcquisitionBarsVisiblePreference
import vet.inpulse.app.shared.preferences.subTypes.KnownDeviceInfo
import vet.inpulse.app.shared.preferences.subTypes.KnownDevicesPreference
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEnginePreference
import vet.inpulse.app.shared.preferences.subTypes.TemperatureUnitPreference
import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.app.shared.preferences.subTypes.AlertsConfigurationPreference
import vet.inpulse.app.shared.preferences.subTypes.BeepSourcePreference
import vet.inpulse.app.shared.preferences.subTypes.BoundDevicePreference
import vet.inpulse.app.shared.preferences.subTypes.CabreraSystemPreference
import vet.inpulse.app.shared.preferences.subTypes.ChartConfigurationPreference
import vet.inpulse.app.shared.preferences.subTypes.ChartPrioritiesPreference
import vet.inpulse.app.shared.preferences.subTypes.EcgAnalysisFavoriteParametersPreference
import vet.inpulse.app.shared.preferences.subTypes.EcgAnalysisFiltersPreference
import vet.inpulse.app.shared.preferences.subTypes.EcgAnalysisPreferences
import vet.inpulse.app.shared.preferences.subTypes.EcgSamplingFrequencyPreference
import vet.inpulse.app.shared.preferences.subTypes.ExperimentalModePreference
import vet.inpulse.app.shared.preferences.subTypes.LocalePreference
import vet.inpulse.app.shared.preferences.subTypes.MonitorSummaryChartsPreference
import vet.inpulse.app.shared.preferences.subTypes.PowerGridFrequencyPreference
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.preferences.subTypes.ThemePreference
import vet.inpulse.app.shared.preferences.subTypes.UserSelectedAccessFromPreferences
import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.Locale

/**
 * defaultLocale is used only as the locale flow's value before the first read, and
 * preferencesFilePath is the file handed to DataStore. DataStore allows only one active instance
 * per file in a process, so creating two of these objects on the same path would conflict.
 */
class AppPreferences(
    defaultLocale: Locale,
    preferencesFilePath: Path,
) : ThemePreference,
    LocalePreference,
    CabreraSystemPreference,
    EcgSamplingFrequencyPreference,
    PowerGridFrequencyPreference,
    ExperimentalModePreference,
    ChartConfigurationPreference,
    ChartPrioritiesPreference,
    AlertsConfigurationPreference,
    EcgAnalysisFavoriteParametersPreference,
    BeepSourcePreference,
    MonitorSummaryChartsPreference,
    EcgAnalysisFiltersPreference,
    EcgAnalysisPreferences,
    BoundDevicePreference,
    KnownDevicesPreference,
    TemperatureUnitPreference,
    GraphicsApiPreference,
    AudioConfigurationPreference,
    PdfGenerationEnginePreference,
    KeepAcquisitionBarsVisiblePreference,
    KoinComponent
{

    private val logger: LoggerInterface = appLogModule.getLogger(this::class)
    // No dispatcher is given, so launched work runs on Dispatchers.Default. The SupervisorJob
    // keeps one failed edit from cancelling the scope, and with it every flow and later write.
    // Nothing here cancels the scope, so the flows stay collected for as long as the object lives.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    // This is public, so other code can run its own edits on it, and those edits reach every flow
    // below just as the setters' edits do.
    val prefs: DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath(
        produceFile = { preferencesFilePath }
    )

    // Eagerly starts collecting at construction, so value is ThemeMode.SYSTEM only until the
    // stored preferences are first read. A caller reading value right at startup may still see
    // that fallback.
    override val mainThemeMode: StateFlow<ThemeMode> =
        prefs.data.map { it.mainThemeMode }
            .stateIn(scope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    // The per-screen theme modes start from the main theme mode until their stored value is read
    override val ecgAcquisitionThemeMode: StateFlow<ThemeMode> =
        prefs.data.map { it.ecgAcquisitionThemeMode }
            .stateIn(scope, SharingStarted.Eagerly, mainThemeMode.value)

    // These initialisers read mainThemeMode.value, so they depend on mainThemeMode being
    // initialised first. Property initialisers run top to bottom, so moving these above it would
    // read a null field. The fallback is a one-time snapshot and does not follow later main-theme
    // changes.
    override val nibpAcquisitionThemeMode: StateFlow<ThemeMode> =
        prefs.data.map { it.nibpAcquisitionThemeMode }
            .stateIn(scope, SharingStarted.Eagerly, mainThemeMode.value)

    override val monitorAcquisitionThemeMode: StateFlow<ThemeMode> =
        prefs.data.map { it.monitorAcquisitionThemeMode }
            .stateIn(scope, SharingStarted.Eagerly, mainThemeMode.value)

    override val ecgAnalysisThemeMode: StateFlow<ThemeMode> =
        prefs.data.map { it.ecgAnalysisThemeMode }
            .stateIn(scope, SharingStarted.Eagerly, mainThemeMode.value)

    // The only fallback not fixed in this file: it comes from the constructor argument, so it is
    // right for the device before the stored locale is read.
    override val locale: StateFlow<Locale> =
        prefs.data.map { it.getLocale() }
            .stateIn(scope, SharingStarted.Eagerly, defaultLocale)

    override val useCabreraSystem: StateFlow<Boolean> =
        prefs.data.map { it.useCabreraSystem }
            .stateIn(scope, SharingStarted.Eagerly, false)

    override val advancedEcgSamplingFrequency: StateFlow<Boolean> =
        prefs.data.map { it.getAdvancedEcgSamplingFrequency() }
            .stateIn(scope, SharingStarted.Eagerly, false)
    // Each interface falls back to its own maximum sampling frequency. The three interfaces have
    // separate getters and setters, so changing one leaves the other two as they were.
    override val usbSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> =
        prefs.data.map { it.getUsbSelectedSamplingFrequency() }
            .stateIn(scope, SharingStarted.Eagerly, DeviceInterface.Usb.maxSamplingFrequency)
    override val bluetoothSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> =
        prefs.data.map { it.getBluetoothSelectedSamplingFrequency() }
            .stateIn(scope, SharingStarted.Eagerly, DeviceInterface.Bluetooth.maxSamplingFrequency)
    override val wifiSelectedSamplingFrequency: StateFlow<DeviceInterfaceSamplingFrequency> =
        prefs.data.map { it.getWifiSelectedSamplingFrequency() }
            .stateIn(scope, SharingStarted.Eagerly, DeviceInterface.Wifi.maxSamplingFrequency)

    // The fallback is 60 Hz until the stored grid frequency is read.
    override val selectedPowerGridFrequency: StateFlow<UtilityFrequency> =
        prefs.data.map { it.getSelectedPowerGridFrequency() }
            .stateIn(scope, SharingStarted.Eagerly, UtilityFrequency._60Hz)

    // This is false until the first read, so anything gated on it stays off during startup even
    // when the stored value is true.
    override val experimentalModeEnabled: StateFlow<Boolean> =
        prefs.data.map { it.getExperimentalModeEnabled() }
            .stateIn(scope, SharingStarted.Eagerly, false)

    override val chartConfig: StateFlow<ChartSettingsData> =
        prefs.data.map { it.chartConfig }
            .stateIn(scope, SharingStarted.Eagerly, ChartSettingsData.default)

    override val alertsConfig: StateFlow<AlertsSettingsData> =
        prefs.data.map { it.alertsConfig }
            .stateIn(scope, SharingStarted.Eagerly, AlertsSettingsData.default)

    override val ecgAnalysisReportFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>> =
        prefs.data.map { it.ecgAnalysisReportFavoriteParameters }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    // The fallback enables every chart type. chartPriorities below falls back to the same entries,
    // in their declaration order.
    override val enabledChartTypes: StateFlow<Set<MonitorAcquisitionChartType>> =
        prefs.data.map { it.enabledChartTypes }
            .stateIn(scope, SharingStarted.Eagerly, MonitorAcquisitionChartType.entries.toSet())

    override val chartPriorities: StateFlow<List<MonitorAcquisitionChartType>> =
        prefs.data.map { it.chartPriorities }
            .stateIn(scope, SharingStarted.Eagerly, MonitorAcquisitionChartType.entries)

    override val selectedBeepSource: StateFlow<BeepSource> =
        prefs.data.map { it.selectedBeepSource }
            .stateIn(scope, SharingStarted.Eagerly, BeepSource.AUTO)

    override val selectedSummaryEcgPpgSpeed: StateFlow<EcgSpeed> =
        prefs.data.map { it.getSelectedSummaryEcgPpgSpeed() }
            .stateIn(scope, SharingStarted.Eagerly, EcgSpeed.default)

    override val selectedSummaryEcgGain: StateFlow<EcgGain> =
        prefs.data.map { it.getSelectedSummaryEcgGain() }
            .stateIn(scope, SharingStarted.Eagerly, EcgGain.default)

    override val selectedSummaryCapnoSpeed: StateFlow<CapnoSpeed> =
        prefs.data.map { it.getSelectedSummaryCapnoSpeed() }
            .stateIn(scope, SharingStarted.Eagerly, CapnoSpeed.default)

    override val ecgAnalysisFiltersPresets: StateFlow<List<EcgAnalysisFiltersPreset>> =
        prefs.data.map { it.ecgAnalysisFiltersPresets }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    // The fallback is a NoPreset marked as favourite, so the favourite is never null, even before
    // the first read.
    override val favoriteEcgAnalysisFiltersPreset: StateFlow<EcgAnalysisFiltersPreset> =
        prefs.data.map { it.favoriteEcgAnalysisFiltersPreset }
            .stateIn(scope, SharingStarted.Eagerly, EcgAnalysisFiltersPreset.NoPreset(isFavorite = true))

    // Not part of any implemented interface. It reads through the private JSON extension at the
    // end of the file, so a stored value that no longer decodes shows as null, just like an absent
    // one.
    val userSelectedAccess: StateFlow<UserSelectedAccessFromPreferences?> =
        prefs.data.map { it.userSelectedAccess }
            .stateIn(scope, SharingStarted.Eagerly, null)

    override val qtcAlgorithm: StateFlow<QtcCalculatorAlgorithm> =
        prefs.data.map { it.qtcAlgorithm }
            .stateIn(scope, SharingStarted.Eagerly, QtcCalculatorAlgorithm.Matsunaga)

    // Null is both the fallback and a value bindDevice accepts, so observers cannot tell "not read
    // yet" from a stored null by value alone.
    override val boundDevice: StateFlow<DeviceInfo?> =
        prefs.data.map { it.getBoundDevice() }
            .stateIn(scope, SharingStarted.Eagerly, null)

    // Kept private and handed out by getKnownDevices, so callers get a read-only StateFlow and
    // change the list through rememberDevice and forgetDevice.
    private val knownDevicesState: StateFlow<List<KnownDeviceInfo>> =
        prefs.data.map { it.knownDevices }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val selectedTemperatureUnit: StateFlow<TemperatureUnit> =
        prefs.data.map { it.getSelectedTemperatureUnit() }
            .stateIn(scope, SharingStarted.Eagerly, TemperatureUnit.CELSIUS)

    override val selectedGraphicsApi: StateFlow<GraphicsApi> =
        prefs.data.map { it.getSelectedGraphicsApi() }
            .stateIn(scope, SharingStarted.Eagerly, GraphicsApi.AUTO)

    override val audioConfig: StateFlow<AudioSettingsData> =
        prefs.data.map { it.audioConfig }
            .stateIn(scope, SharingStarted.Eagerly, AudioSettingsData.Default)

    override val pdfGenerationEngine: StateFlow<PdfGenerationEngine> =
        prefs.data.map { it.pdfGenerationEngine }
            .stateIn(scope, SharingStarted.Eagerly, PdfGenerationEngine.LOCALLY)

    override val keepAcquisitionBarsVisible: StateFlow<Boolean> =
        prefs.data.map { it.keepAcquisitionBarsVisible }
            .stateIn(scope, SharingStarted.Eagerly, false)

    // Name of the distribution channel last asked for; null until one is asked for.
    val lastRequestedChannel: StateFlow<String?> =
        prefs.data.map { it[AppPreferencesKeys.lastRequestedChannel] }
            .stateIn(scope, SharingStarted.Eagerly, null)

    // Like every setter below, this returns before the write happens. The edit runs later in
    // scope, a failure is not reported to the caller, and qtcAlgorithm.value may still hold the
    // old algorithm right after the call.
    override fun setQtcAlgorithm(algorithm: QtcCalculatorAlgorithm) {
        scope.launch {
            // prefs.edit runs its block as one atomic read-modify-write and suspends until the
            // file is written. The flows update only after that.
            prefs.edit { it.setQtcAlgorithm(algorithm) }
        }
    }

    override fun setEnabledChartTypes(enabledTypes: Set<MonitorAcquisitionChartType>) {
        // Writes only the enabled set. When priorities change too, updateChartSettings puts both
        // into a single edit.
        scope.launch {
            prefs.edit { it.setEnabledChartTypes(enabledTypes) }
        }
    }

    // Both values go into one edit, so collectors of prefs.data never see new priorities paired
    // with old enabled types. Two separate setter calls could briefly show that mix.
    override fun updateChartSettings(
        priorities: List<MonitorAcquisitionChartType>,
        enabledTypes: Set<MonitorAcquisitionChartType>
    ) {
        scope.launch {
            prefs.edit {
                it.setChartPriorities(priorities)
                it.setEnabledChartTypes(enabledTypes)
            }
        }
    }

    override fun setMainThemeMode(mode: ThemeMode) {
        scope.launch {
            prefs.edit { it.setMainThemeMode(mode) }
        }
    }

    override fun setEcgAcquisitionThemeMode(mode: ThemeMode) {
        scope.launch {
            prefs.edit { it.setEcgAcquisitionThemeMode(mode) }
        }
    }

    // Reads the current mode from the stored preferences inside the edit rather than from the
    // StateFlow. Because DataStore runs edits one at a time, two quick toggles each build on the
    // other's result instead of both flipping the same stale value.
    override fun toggleEcgAcquisitionThemeMode() {
        scope.launch {
            prefs.edit { it.setEcgAcquisitionThemeMode(getToggledThemeMode(it.ecgAcquisitionThemeMode)) }
        }
    }

    override fun setNibpAcquisitionThemeMode(mode: ThemeMode) {
        scope.launch {
            prefs.edit { it.setNibpAcquisitionThemeMode(mode) }
        }
    }

    override fun toggleNibpAcquisitionThemeMode() {
        scope.launch {
            // The same in-edit read as the ECG acquisition toggle. The NIBP mode is flipped on its
            // own, so the other screens' modes stay put.
            prefs.edit { it.setNibpAcquisitionThemeMode(getToggledThemeMode(it.nibpAcquisitionThemeMode)) }
        }
    }

    override fun setMonitorAcquisitionThemeMode(mode: ThemeMode) {
        scope.launch {
            prefs.edit { it.setMonitorAcquisitionThemeMode(mode) }
        }
    }

    override fun toggleMonitorAcquisitionThemeMode() {
        scope.launch {
            prefs.edit { it.setMonitorAcquisitionThemeMode(getToggledThemeMode(it.monitorAcquisitionThemeMode)) }
        }
    }

    override fun setEcgAnalysisThemeMode(mode: ThemeMode) {
        scope.launch {
            prefs.edit { it.setEcgAnalysisThemeMode(mode) }
        }
    }

    override fun toggleEcgAnalysisThemeMode() {
        scope.launch {
            prefs.edit { it.setEcgAnalysisThemeMode(getToggledThemeMode(it.ecgAnalysisThemeMode)) }
        }
    }

    override fun setLocale(locale: Locale) {
        scope.launch {
            prefs.edit { it.setLocale(locale) }
        }
    }

    override fun setUseCabreraSystem(useCabreraSystem: Boolean) {
        scope.launch {
            prefs.edit { it.setUseCabreraSystem(useCabreraSystem) }
        }
    }

    override fun setAdvancedEcgSamplingFrequency(advancedEcgSamplingFrequency: Boolean) {
        scope.launch {
            prefs.edit { it.setAdvancedEcgSamplingFrequency(advancedEcgSamplingFrequency) }
        }
    }

    override fun setUsbSelectedSamplingFrequency(usbSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        scope.launch {
            prefs.edit { it.setUsbSelectedSamplingFrequency(usbSelectedSamplingFrequency) }
        }
    }

    override fun setBluetoothSelectedSamplingFrequency(bluetoothSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        scope.launch {
            prefs.edit { it.setBluetoothSelectedSamplingFrequency(bluetoothSelectedSamplingFrequency) }
        }
    }

    override fun setWifiSelectedSamplingFrequency(wifiSelectedSamplingFrequency: DeviceInterfaceSamplingFrequency) {
        scope.launch {
            prefs.edit { it.setWifiSelectedSamplingFrequency(wifiSelectedSamplingFrequency) }
        }
    }

    override fun setSelectedPowerGridFrequency(selectedPowerGridFrequency: UtilityFrequency) {
        scope.launch {
            prefs.edit { it.setSelectedPowerGridFrequency(selectedPowerGridFrequency) }
        }
    }

    override fun setExperimentalMode(enabled: Boolean) {
        scope.launch {
            prefs.edit { it.setExperimentalMode(enabled) }
        }
    }

    override fun setChartConfiguration(chartSettingsData: ChartSettingsData) {
        scope.launch {
            prefs.edit { it.setChartConfiguration(chartSettingsData) }
        }
    }

    override fun setAlertsConfiguration(alertsSettingsData: AlertsSettingsData) {
        scope.launch {
            prefs.edit { it.setAlertsConfiguration(alertsSettingsData) }
        }
    }

    override fun setEcgAnalysisReportFavoriteParameters(favoriteParameters: Map<EcgLead, List<EcgComplexParameterType>>) {
        scope.launch {
            prefs.edit { it.setEcgAnalysisReportFavoriteParameters(favoriteParameters) }
        }
    }

    override fun setChartPriorities(priorities: List<MonitorAcquisitionChartType>) {
        scope.launch {
            prefs.edit { it.setChartPriorities(priorities) }
        }
    }

    override fun setSelectedBeepSource(selectedBeepSource: BeepSource) {
        scope.launch {
            prefs.edit { it.setSelectedBeepSource(selectedBeepSource) }
        }
    }

    override fun setSelectedSummaryEcgPpgSpeed(speed: EcgSpeed) {
        scope.launch {
            prefs.edit { it.setSelectedSummaryEcgPpgSpeed(speed) }
        }
    }

    override fun setSelectedSummaryEcgGain(gain: EcgGain) {
        scope.launch {
            prefs.edit { it.setSelectedSummaryEcgGain(gain) }
        }
    }

    override fun setSelectedSummaryCapnoSpeed(speed: CapnoSpeed) {
        scope.launch {
            prefs.edit { it.setSelectedSummaryCapnoSpeed(speed) }
        }
    }

    override fun setEcgAnalysisFiltersPresets(presets: List<EcgAnalysisFiltersPreset>) {
        scope.launch {
            prefs.edit { it.setEcgAnalysisFiltersPresets(presets) }
        }
    }

    // Null is passed straight through to the extension, and boundDevice then reads back whatever
    // that extension keeps for it.
    override fun bindDevice(device: DeviceInfo?) {
        scope.launch {
            prefs.edit { it.bindDevice(device) }
        }
    }

    // Not an interface override. It goes through the private setter at the end of the file, where
    // null removes the key instead of storing text.
    fun setUserSelectedAccess(userSelectedAccess: UserSelectedAccessFromPreferences?) {
        scope.launch {
            prefs.edit { it.userSelectedAccess = userSelectedAccess }
        }
    }

    // Returns the same flow instance on every call, so collectors share one eager collection
    // rather than starting new ones.
    override fun getKnownDevices(): StateFlow<List<KnownDeviceInfo>> = knownDevicesState

    override fun rememberDevice(info: KnownDeviceInfo) {
        scope.launch {
            // Each change to the known-device list runs in its own edit on the latest stored list.
            // A remember and a forget launched together therefore cannot overwrite each other's
            // result.
            prefs.edit { it.rememberDevice(info) }
        }
    }

    override fun forgetDevice(macAddress: String) {
        scope.launch {
            prefs.edit { it.forgetDevice(macAddress) }
        }
    }

    override fun setSelectedTemperatureUnit(selectedTemperatureUnit: TemperatureUnit) {
        scope.launch {
            prefs.edit { it.setSelectedTemperatureUnit(selectedTemperatureUnit) }
        }
    }

    override fun setSelectedGraphicsApi(selectedGraphicsApi: GraphicsApi) {
        scope.launch {
            prefs.edit { it.setSelectedGraphicsApi(selectedGraphicsApi) }
        }
    }

    override fun setAudioConfiguration(audioSettingsData: AudioSettingsData) {
        scope.launch {
            prefs.edit { it.setAudioConfiguration(audioSettingsData) }
        }
    }

    override fun setPdfGenerationEngine(pdfGenerationEngine: PdfGenerationEngine) {
        scope.launch {
            prefs.edit { it.setPdfGenerationEngine(pdfGenerationEngine) }
        }
    }

    override fun setKeepAcquisitionBarsVisible(enabled: Boolean) {
        scope.launch {
            prefs.edit { it.setKeepAcquisitionBarsVisible(enabled) }
        }
    }

    // Writes the raw key directly rather than through an extension. No method in this class sets
    // it back to null, so once set, lastRequestedChannel stays non-null here.
    fun setLastRequestedChannel(name: String) {
        scope.launch {
            prefs.edit { it[AppPreferencesKeys.lastRequestedChannel] = name }
        }
    }

    // This is not a swap between three modes: only LIGHT maps to DARK, while DARK and SYSTEM both
    // map to LIGHT. For example, a first toggle from SYSTEM always lands on LIGHT, whatever the
    // system theme is.
    fun getToggledThemeMode(current: ThemeMode): ThemeMode =
        if (current == ThemeMode.LIGHT) ThemeMode.DARK else ThemeMode.LIGHT
}

/**
 * The selected access is kept as JSON; a value that no longer decodes reads as no selection.
 */
private val Preferences.userSelectedAccess: UserSelectedAccessFromPreferences?
    get() = this[AppPreferencesKeys.userSelectedAccess]
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Json.decodeFromString<UserSelectedAccessFromPreferences>(it) }.getOrNull() }

/**
 * The mutable counterpart used by setUserSelectedAccess. The getter casts to Preferences so the
 * name resolves to the read-only extension above. Without the cast it would resolve to this
 * property and recurse.
 */
private var MutablePreferences.userSelectedAccess: UserSelectedAccessFromPreferences?
    get() = (this as Preferences).userSelectedAccess
    set(value) {
        // Null removes the key rather than storing an encoded null, so reading back gives null
        // through the absent-key path, before any decoding.
        if (value == null) {
            remove(AppPreferencesKeys.userSelectedAccess)
        } else {
            // Encoding uses the default Json configuration, as does the decoder above. A value
            // written here therefore decodes there unless the serialised form of
            // UserSelectedAccessFromPreferences no longer matches; then it reads as null.
            this[AppPreferencesKeys.userSelectedAccess] = Json.encodeToString(value)
        }
    }
