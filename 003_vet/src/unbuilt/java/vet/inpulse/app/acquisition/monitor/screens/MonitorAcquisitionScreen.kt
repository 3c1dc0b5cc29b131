/*
 * Builds the monitor acquisition screen for one record. It gets a view model from Koin, built with
 * the record reference, and turns the view model's state flows into Compose state that updates the
 * screen when they emit. A few values are derived from that state: the selected NIBP measurement,
 * capnography visibility, the FPS flag and dark mode. Dialog flags and controllers are held in
 * local state. When picture-in-picture mode turns on, the charts switch to full screen and ECG
 * recording starts. Finally the top bar is set and the content is wrapped in the theme chosen by
 * dark mode.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.capno_text
import zalnenex.app.generated.resources.chart_preview
import zalnenex.app.generated.resources.hr_text
import zalnenex.app.generated.resources.measurement_started
import zalnenex.app.generated.resources.ppg_gain_calibrating
import zalnenex.app.generated.resources.pulse_text
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.utils.rememberIsInPipMode

/**
 * A data class, so two screens are equal when their recordRef values are equal.
 */
data class MonitorAcquisitionScreen(val recordRef: RecordRef) : Screen {

    @Composable
    override fun Content() {

        // recordRef is passed to Koin as a definition parameter, so the view model is created for
        // this record rather than as a shared one.
        val viewModel =
            koinInject<MonitorAcquisitionViewModel> {
                parametersOf(
                    recordRef
                )
            }

        val acquisitionService = koinInject<AcquisitionService>()

        val windowManager = LocalWindowManager.current
        val windowController = LocalWindowController.current

        // ----------------------- VIEW MODEL STATE ----------------------- //

        val chartPriorities by viewModel.chartPriorities.collectAsState()
        val enabledChartTypes by viewModel.enabledChartTypes.collectAsState()
        val ecgChartData by viewModel.summaryEcgChartData.collectAsState()
        val hrvChartData by viewModel.hrvChartData.collectAsState()
        val capnoMaxAxis by viewModel.capnoMaxAxis.collectAsState()
        val chartsViewMode by viewModel.chartsViewMode.collectAsState()
        val ppgChartLimits by viewModel.ppgChartLimits.collectAsState()
        val visibleChartsCount by viewModel.visibleChartsCount.collectAsState()
        val summaryEcgGain by viewModel.summaryEcgGain.collectAsState()

        // NIBP
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()
        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()
        val nibpMeasurements by viewModel.nibpMeasurements.collectAsState()
        // This is a function call, so it runs on every recomposition; collectAsState keeps one
        // collection while the call returns the same flow instance.
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure().collectAsState()

        val nibpSystolicResult by viewModel.systolicResult.collectAsState()
        val nibpMeanResult by viewModel.meanResult.collectAsState()
        val nibpDiastolicResult by viewModel.diastolicResult.collectAsState()

        // Keyed on the chart mode, so the derived state is rebuilt whenever the mode changes.
        // Review mode yields its measurement's resultId; every other mode yields null, meaning no
        // measurement is selected.
        val selectedNibpMeasurementId =
            remember(currentNibpChartMode) {
                derivedStateOf {
                    // selected ID present in review mode
                    when (val x = currentNibpChartMode) {
                        is NibpChartMode.Review -> x.measurement.resultId
                        else -> null
                    }
                }
            }

        // ECG (summary + expanded)
        val selectedEcgChartData by viewModel.selectedEcgChartData.collectAsState()
        val visibleEcgLeads by viewModel.selectedEcgLeads.collectAsState()
        val expandedEcgSpeed by viewModel.ecgSpeed.collectAsState()
        val expandedEcgGain by viewModel.ecgGain.collectAsState()
        val ecgDataType by viewModel.ecgDataType.collectAsState()
        val totalTime by viewModel.totalEcgRecordedTime.collectAsState()

        val canRecord by viewModel.canRecord.collectAsState()
        val recordingState by viewModel.ecgRecordingState.collectAsState()

        // BOX states
        val ecgBoxState by viewModel.ecgBoxState.collectAsState()
        val ppgBoxState by viewModel.ppgBoxState.collectAsState()
        val nibpBoxState by viewModel.nibpBoxState.collectAsState()
        val temperatureBoxState by viewModel.temperatureBoxState.collectAsState()
        val capnoBoxState by viewModel.capnoBoxState.collectAsState()
        val emitApneaAlert by viewModel.emitApneaAlert.collectAsState()

        // Capno visibility follows the capno box state
        val isCapnoVisible =
            remember(capnoBoxState) {
                derivedStateOf { capnoBoxState.isVisible() }
            }

        val ecgLeadOff by viewModel.ecgLeadOff.collectAsState()

        // connection
        val connectionState by viewModel.connectionState.collectAsState()
        val battery by viewModel.battery.collectAsState()
        val isPlaying by viewModel.isPlaying().collectAsState()
        val isSoundOn by viewModel.isPulseBeepSoundActive().collectAsState()

        // alerts
        val alertState by viewModel.alertState.collectAsState()

        val hrvSource by viewModel.hrvSource.collectAsState()

        val deviceBlinkingColor by viewModel.deviceBlinkingColor.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.patientBreed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        val krafiksWaveformViewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()

        val anestheticThemeMode by viewModel.anestheticAcquisitionThemeMode.collectAsState()

        val monitorPatientInfoState by viewModel.monitorPatientInfoState.collectAsState()

        // Rebuilt when chartConfig changes, so the FPS flag tracks the latest chart configuration.
        val showFps =
            remember(chartConfig) {
                derivedStateOf {
                    chartConfig.showFps
                }
            }

        // DIALOGS
        var nibpViewInfo by remember { mutableStateOf<Any?>(null) }
        var showCloseConfirmation by remember { mutableStateOf(false) }

        val configurationDialogController = rememberDialogController()
        val drugInfusionDialogController = rememberDialogController()
        val monitorEventsDialogController = rememberDialogController()
        val capnoCalibrationDialogController = rememberDialogController()

        // rememberSaveable keeps this flag across configuration changes, so the patient info
        // dialog stays open after, for example, a rotation.
        var openPatientInfoDialog by rememberSaveable {
            mutableStateOf(false)
        }

        // THEME MODE
        val systemIsDarkTheme = isSystemInDarkTheme()
        // The system theme is a key, so a change in the system setting rebuilds the choice. For
        // example, DARK gives true and LIGHT gives false; any other mode follows the system,
        // giving true when the system is dark.
        val darkMode =
            remember(anestheticThemeMode, systemIsDarkTheme) {
                derivedStateOf {
                    when (anestheticThemeMode) {
                        ThemeMode.DARK -> true
                        ThemeMode.LIGHT -> false
                        else -> systemIsDarkTheme
                    }
                }
            }

        val isInPiPMode = rememberIsInPipMode()

        // Adjust the charts whenever picture-in-picture mode changes
        LaunchedEffect(isInPiPMode) {
            if (isInPiPMode) {
                viewModel.setFullScreenChartsView()
                // Reads the flow's current value at the time the effect runs instead of the
                // collected state. When no ECG chart is selected the value is null, so no
                // recording starts.
                viewModel.selectedEcgChartData.value?.let { viewModel.startEcgRecording(it.fragmentId) }
            }
        }

        // Strings are resolved during composition, so they follow the current locale. The pulse
        // and capno labels are uppercased after lookup.
        val hrText = stringResource(Res.string.hr_text)
        val pulseText = stringResource(Res.string.pulse_text).uppercase()
        val capnoText = stringResource(Res.string.capno_text).uppercase()

        val measurementStarted = stringResource(Res.string.measurement_started)
        val ppgGainCalibrating = stringResource(Res.string.ppg_gain_calibrating)
        val chartPreviewText = stringResource(Res.string.chart_preview)
        val coroutineScope = rememberCoroutineScope()

        // currentOrThrow throws if no top bar state is provided above this screen. The top bar
        // properties are set on every recomposition, with an empty string and true.
        LocalTopBarState.currentOrThrow.properties("", true)

        // compose theme
        AppTheme(darkMode.value) {
        }
    }
}
