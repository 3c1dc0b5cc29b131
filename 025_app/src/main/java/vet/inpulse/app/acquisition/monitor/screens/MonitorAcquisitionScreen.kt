/*
 * Shows the live monitor for one record by reading every StateFlow of a view model injected with
 * that record's reference, building a list of Krafiks charts and passing the charts, box states
 * and callbacks to MonitorAcquisitionView. The chart list depends on the chart view mode and on
 * the measured size of the chart area. That size makes a loop: onSizeChanged reports it to the
 * view model, krafiksWaveformViewInfo emits it back, and the charts are rebuilt, so until the
 * first layout reports a positive size no chart is drawn. Secondary screens open in separate
 * windows through the window manager. At most one window per unwrapped screen class is launched
 * from here. Finishing brings the root window forward, ends the acquisition through the service
 * and closes this window.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.github.ajalt.colormath.model.HSV
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.utils.createMonitorSummaryCharts
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.views.MonitorAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.krafiks.createExpandedPpgChart
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.utils.rememberIsInPipMode
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.KrafiksViewWithCompose
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.capno_text
import zalnenex.app.generated.resources.hr_text
import zalnenex.app.generated.resources.nibp_text
import zalnenex.app.generated.resources.pulse_text

/**
 * Monitor (anesthetic) acquisition of one record: the charts on the left, the parameter boxes on
 * the right and the top bar with the acquisition actions. The charts show either the summary of
 * all enabled signals or one signal expanded.
 */
class MonitorAcquisitionScreen(
    val recordRef: RecordRef
) : Screen {

    @Composable
    override fun Content() {
        // The view model is resolved with recordRef as its injection parameter, so the flows read
        // below belong to this record.
        val viewModel: MonitorAcquisitionViewModel = koinInject { parametersOf(recordRef) }
        val acquisitionService: AcquisitionService = koinInject()
        val windowManager = LocalWindowManager.current
        // windowController is used only through safe calls below, so when it is null the close and
        // picture-in-picture requests do nothing.
        val windowController = LocalWindowController.current

        // Each collectAsState here reads a StateFlow, since no initial value is given, and any
        // emission recomposes Content, which rebuilds the chart list and the view arguments.
        val chartPriorities by viewModel.chartPriorities.collectAsState()
        val summaryEcgChartData by viewModel.summaryEcgChartData.collectAsState()
        val summaryEcgGain by viewModel.summaryEcgGain.collectAsState()
        val hrvChartData by viewModel.hrvChartData.collectAsState()
        val hrvSource by viewModel.hrvSource.collectAsState()
        val capnoMaxAxis by viewModel.capnoMaxAxis.collectAsState()
        val chartsViewMode by viewModel.chartsViewMode.collectAsState()
        val ppgChartLimits by viewModel.ppgChartLimits.collectAsState()
        val visibleChartsCount by viewModel.visibleChartsCount.collectAsState()
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()
        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure.collectAsState()
        val selectedEcgChartData by viewModel.selectedEcgChartData.collectAsState()
        val expandedEcgGain by viewModel.ecgGain.collectAsState()
        val totalRecordedTime by viewModel.totalRecordedTime.collectAsState()
        val recordingState by viewModel.recordingState.collectAsState()
        val canRecord by viewModel.canRecord.collectAsState()
        val ecgBoxState by viewModel.ecgBoxState.collectAsState()
        val ppgBoxState by viewModel.ppgBoxState.collectAsState()
        val nibpBoxState by viewModel.nibpBoxState.collectAsState()
        val temperatureBoxState by viewModel.temperatureBoxState.collectAsState()
        val capnoBoxState by viewModel.capnoBoxState.collectAsState()
        val emitApneaAlert by viewModel.emitApneaAlert.collectAsState()
        val alertState by viewModel.alertState.collectAsState()
        val isAlertSnoozed by viewModel.isAlertSnoozed.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val battery by viewModel.battery.collectAsState()
        val isPlaying by viewModel.isPlaying.collectAsState()
        val isSoundOn by viewModel.isPulseBeepSoundActive.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.patientSpecies.collectAsState()
        val breed by viewModel.patientBreed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()
        // Null until the chart area has reported its size through updateKrafiksWaveformViewInfo;
        // while null the chart list stays empty.
        val viewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()
        val anestheticThemeMode by viewModel.anestheticAcquisitionThemeMode.collectAsState()
        val patientInfoState by viewModel.monitorPatientInfoState.collectAsState()
        val keepBarsAlwaysVisible by viewModel.keepBarsAlwaysVisible.collectAsState()
        // Recomputed whenever capnoBoxState changes; readers observe only the visibility flag, not
        // the whole box state.
        val isCapnoVisible by remember(capnoBoxState) { derivedStateOf { capnoBoxState.isVisible } }

        // Held with plain remember, so this dialog flag is lost if the composition is recreated,
        // while the patient dialog flag below is saved and restored.
        var showCloseConfirmation by remember { mutableStateOf(false) }
        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }

        val isSystemDark = isSystemInDarkTheme()
        // SYSTEM follows the value read on the line above, so with that mode a change of the
        // system theme recomposes the screen into the matching theme.
        val isDarkThemeEnabled = when (anestheticThemeMode) {
            ThemeMode.LIGHT -> false
            ThemeMode.DARK -> true
            ThemeMode.SYSTEM -> isSystemDark
        }
        val isInPiPMode = rememberIsInPipMode()

        val hrLabel = stringResource(Res.string.hr_text)
        // The pulse and capnography labels are uppercased before they reach the chart builders;
        // the heart rate and NIBP labels are passed as the resources give them.
        val pulseLabel = stringResource(Res.string.pulse_text).uppercase()
        val capnoLabel = stringResource(Res.string.capno_text).uppercase()
        val nibpLabel = stringResource(Res.string.nibp_text)

        // Secondary screens of the acquisition open in their own window; an open window of the
        // same screen type is brought to the front instead.
        fun openWindow(screen: Screen, title: String = "") {
            // Windows are matched by the class of the unwrapped screen, not by its arguments, so
            // an open events list for any record id is brought forward instead of launching a
            // second one.
            val existing = windowManager.windows.value.firstOrNull { it.screen.inWindow()::class == screen.inWindow()::class }
            if (existing != null) {
                windowManager.bringToFront(existing.id)
            } else {
                // New windows start at 900 by 700 dp; the title defaults to an empty string
                // because no caller here passes one.
                windowManager.launchWindow(screen = screen, initialSize = DpSize(900.dp, 700.dp), title = title)
            }
        }

        // This runs on every recomposition; currentOrThrow fails if no top bar state is provided
        // above this screen.
        LocalTopBarState.currentOrThrow.properties("", true)

        AppTheme(darkTheme = isDarkThemeEnabled) {
            val acquisitionColors = acquisitionColorsStyle.current
            // Animates the background when the theme toggles; the current value is converted to
            // Float4 for WaveformViewState on every frame of the animation.
            val backgroundColor by animateColorAsState(MaterialTheme.colorScheme.surface)
            // The contrast is used as an HSV brightness and inverted in dark mode: a minor
            // contrast of 0.9 gives brightness 0.9 on light surfaces and 0.1 on dark ones, so the
            // grid keeps the same distance from the background.
            val gridMinor = if (isDarkThemeEnabled) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor
            val gridMajor = if (isDarkThemeEnabled) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major
            // Hue and saturation of zero make a neutral gray of the computed brightness, fully
            // opaque.
            val gridColorMin = HSV(0f, 0f, gridMinor, 1f).toColor()
            val gridColorMax = HSV(0f, 0f, gridMajor, 1f).toColor()
            val ecgLabelColor = MaterialTheme.colorScheme.onSurface
            val traceColor = ecgAnalysisColorsStyle.current.ecgSignal

            // The NIBP chart is built by a local function so summary mode can ask for it at its
            // own cursor size while expanded mode uses 40; a null chart mode falls back to Online.
            fun nibpChart(cursorSize: Int): KrafiksChart = createNibpSelectedChartView(
                modifier = Modifier.fillMaxSize(),
                chartMode = currentNibpChartMode ?: NibpChartMode.Online,
                chartConfig = chartConfig,
                onlineData = onlineNibpChartData,
                isPerformingNibpProcedure = isPerformingNibpProcedure,
                nibpLabel = nibpLabel,
                nibpColor = acquisitionColors.nibp,
                isFavoriteEnabled = true,
                isInPiPMode = isInPiPMode,
                onDeleteMeasurement = viewModel::deleteNibpMeasurement,
                onFavoriteMeasurement = { viewModel.setFavoriteNibpResult(it) },
                onOpenOnlineChartRequest = viewModel::changeCurrentChartToOnline,
                onOpenHistoryChartRequest = viewModel::changeCurrentChartToHistory,
                cursorSize = cursorSize,
            )

            // A missing view info, or a width or height of zero or less, yields an empty list, so
            // the Krafiks view draws only the background until a real size is known.
            val charts: List<KrafiksChart> = viewInfo?.let { info ->
                if (info.widthPx <= 0 || info.heightPx <= 0) return@let emptyList()
                when (chartsViewMode) {
                    // The ECG gain, the PPG infrared data, the capnography data and the vertical
                    // millimetres come from separate summary values. Several of these are read
                    // straight from the view model properties instead of from the collected state
                    // above.
                    MonitorChartsViewMode.SUMMARY -> createMonitorSummaryCharts(
                        sizeAndDensity = info,
                        chartPriorities = chartPriorities,
                        chartsConfig = chartConfig,
                        ecgGain = summaryEcgGain.gainValue,
                        ecgChartVerticalMillimeters = viewModel.summaryEcgChartVerticalMillimeters,
                        ppgChartLimits = ppgChartLimits,
                        ppgChartIrData = viewModel.ppgChartData.ir,
                        ecgChartData = summaryEcgChartData,
                        acquisitionColors = acquisitionColors,
                        hrvChartData = hrvChartData,
                        hrvSource = hrvSource,
                        gridColorMin = gridColorMin,
                        nibpAutomaticKrafiksChartBuilder = ::nibpChart,
                        capnoChartData = viewModel.capnoChartData,
                        capnoMaxAxis = capnoMaxAxis,
                        gridColorMax = gridColorMax,
                        fcText = hrLabel,
                        pulseText = pulseLabel,
                        capnoText = capnoLabel,
                        visibleChartsCount = visibleChartsCount,
                        showLabels = !isInPiPMode,
                    )

                    // The expanded ECG uses ecgGain wrapped in StandardEcgGain, which is kept
                    // apart from the summary gain, so changing one leaves the other as it was.
                    MonitorChartsViewMode.ECG_EXPANDED -> createOnlineMultiLeadEcgCharts(
                        viewInfo = info,
                        selectedEcgChartData = selectedEcgChartData,
                        ecgLabelColor = ecgLabelColor,
                        ecgChartVerticalMillimeters = viewModel.ecgChartVerticalMillimeters,
                        ecgGain = StandardEcgGain(expandedEcgGain),
                        isInPiPMode = isInPiPMode,
                        chartThickness = chartConfig.chartThickness.value,
                        traceColor = traceColor,
                    )

                    // Unlike summary mode, the expanded PPG chart receives the whole PPG chart
                    // data, not just its infrared channel.
                    MonitorChartsViewMode.PPG_EXPANDED -> createExpandedPpgChart(
                        sizeAndDensity = info,
                        ppgChartData = viewModel.ppgChartData,
                        ppgChartLimits = ppgChartLimits,
                        acquisitionColors = acquisitionColors,
                        chartConfig = chartConfig,
                    )

                    // One NIBP chart with cursor size 40, placed as lane 0 of a single lane so it
                    // takes the whole chart area.
                    MonitorChartsViewMode.NIBP_EXPANDED -> listOf(
                        nibpChart(40).apply {
                            configurePositionAndSizeAccordingToIndex(index = 0, sizeAndDensity = info, lanesNumber = 1)
                        }
                    )
                }
            } ?: emptyList()

            // Rebuilt on each recomposition from the current charts and animated background.
            val chartState = WaveformViewState(
                charts = charts,
                backgroundColor = backgroundColor.toFloat4(),
            )
            // Remembered without keys, so the same WaveformApp renders across recompositions while
            // chartState is replaced.
            val waveformApp = remember { WaveformApp() }
            // Captured here so the size callback can pair pixel sizes with the density they were
            // measured at.
            val density = LocalDensity.current

            // Null species and debug data fall back to UNKNOWN and AcquisitionDebugData.empty.
            // Play and sound toggles flip the view model flows in place. The measure button
            // cancels a running NIBP procedure or requests a new one. The configuration, infusion,
            // event and capnography zeroing screens open wrapped in AcquisitionWindowScreen, while
            // the chart preview opens unwrapped.
            MonitorAcquisitionView(
                modifier = Modifier.fillMaxSize(),
                ecgBoxState = ecgBoxState,
                ppgBoxState = ppgBoxState,
                nibpBoxState = nibpBoxState,
                acquisitionTotalTime = totalRecordedTime,
                temperatureBoxState = temperatureBoxState,
                capnoBoxState = capnoBoxState,
                emitApneaAlert = emitApneaAlert,
                alertState = alertState,
                inSnooze = isAlertSnoozed,
                recordingState = recordingState,
                isPlaying = isPlaying,
                isSoundOn = isSoundOn,
                batteryInfo = battery,
                connectionState = connectionState,
                canRecord = canRecord,
                species = species ?: KnownSpecies.UNKNOWN,
                customSpeciesName = patientInfoState.patient.species?.name,
                patientName = patientInfoState.patient.name,
                breed = breed?.name,
                isCapnoVisible = isCapnoVisible,
                debugData = debugData ?: AcquisitionDebugData.empty,
                isInPiPMode = isInPiPMode,
                keepBarsAlwaysVisible = keepBarsAlwaysVisible,
                onOpenPatientInfoRequest = { openPatientInfoDialog = true },
                leftChartsView = { chartsModifier ->
                    KrafiksViewWithCompose(
                        modifier = chartsModifier.onSizeChanged {
                            // Every size change goes back to the view model; its
                            // krafiksWaveformViewInfo emission then recomposes this screen and
                            // rebuilds the charts for the new width and height.
                            viewModel.updateKrafiksWaveformViewInfo(SizeAndDensity(it.width, it.height, density))
                        },
                        app = waveformApp,
                        state = chartState,
                        showFps = chartConfig.showFps,
                    )
                },
                bottomOverlayView = {},
                onRecordRequest = {
                    if (recordingState == vet.inpulse.core.client.acquisition.persistence.RecordingState.IDLE) {
                        // Only the IDLE recording state starts a recording.
                        viewModel.startRecording()
                    } else {
                        // Any state other than IDLE stops the recording.
                        viewModel.stopRecording()
                    }
                },
                onChartPreviewRequest = { openWindow(AnestheticReportChartPreviewScreen(recordRef.recordId)) },
                onPlayPauseAction = { viewModel.isPlaying.update { !it } },
                onSoundRequest = { viewModel.isPulseBeepSoundActive.update { !it } },
                onSnoozeAlertRequest = viewModel::snoozeAlert,
                onFinishAcquisitionRequest = { showCloseConfirmation = true },
                onShowAcquisitionConfigurationDialog = {
                    openWindow(AcquisitionWindowScreen(MonitorAcquisitionConfigurationScreen(recordRef, species ?: KnownSpecies.UNKNOWN)))
                },
                onShowManageInfusionsDialog = { openWindow(AcquisitionWindowScreen(MonitorDrugInfusionsListScreen(recordRef.recordId))) },
                onShowManageEventsDialog = { openWindow(AcquisitionWindowScreen(MonitorEventsListScreen(recordRef.recordId))) },
                onCalibratePpgRequest = viewModel::calibratePpgGain,
                onCalibrateCapnoRequest = { openWindow(AcquisitionWindowScreen(CapnoZeroingScreen(recordRef))) },
                onMeasureButtonClicked = {
                    if (isPerformingNibpProcedure) viewModel.cancelNibpProcedure() else viewModel.requestNibpProcedure()
                },
                onToggleDarkMode = viewModel::toggleAnestheticAcquisitionThemeMode,
                onToggleViewMode = viewModel::toggleChartsViewMode,
                enterPipModeRequest = { windowController?.setPipMode(true) },
            )

            // The dialog stays up until dismissed; confirming does not reset the flag because the
            // window is closed instead.
            if (showCloseConfirmation) {
                FinishAndCloseAcquisitionDialog(
                    onDismissRequest = { showCloseConfirmation = false },
                    onFinishAcquisitionRequest = {
                        windowManager.windows.value.find { it.screen is RootScreen }?.let {
                            // The root window, if one is open, is brought forward before the
                            // acquisition is finished and this window is closed, so focus lands on
                            // it.
                            windowManager.bringToFront(it.id)
                        }
                        acquisitionService.finishAcquisition(recordRef)
                        windowController?.close()
                    },
                )
            }

            // Every field shown comes from patientInfoState as last collected; dismissing only
            // clears the flag, which rememberSaveable keeps across recreation.
            if (openPatientInfoDialog) {
                AcquisitionPatientInfoDialogView(
                    patientWeight = patientInfoState.patient.weight,
                    patientAge = patientInfoState.patient.age,
                    patientName = patientInfoState.patient.name,
                    patientOwnerName = patientInfoState.patient.ownerName,
                    establishmentName = patientInfoState.establishmentName,
                    examDateTime = patientInfoState.examDateTime,
                    responsibleVetName = patientInfoState.responsibleVetName,
                    species = patientInfoState.patient.species,
                    breed = patientInfoState.patient.breed,
                    surgeonName = patientInfoState.surgeonName,
                    auxiliary1Name = patientInfoState.auxiliary1Name,
                    auxiliary2Name = patientInfoState.auxiliary2Name,
                    onDismissRequest = { openPatientInfoDialog = false },
                )
            }
        }
    }
}

/**
 * A secondary screen of the acquisition shown in its own window, in a scaffold (top bar, snackbars)
 * with its own navigator, as the device picker is; screens that set the top bar need one.
 */
private class AcquisitionWindowScreen(val screen: Screen) : Screen {
    /**
     * Runs the wrapped screen as the root of a new Navigator inside ScreenScaffold, so screens
     * that push further screens or set the top bar have both in their own window.
     */
    @Composable
    override fun Content() {
        ScreenScaffold(Modifier.fillMaxSize()) { Navigator(screen) }
    }
}

/** The screen a window shows, looking through the scaffold of [AcquisitionWindowScreen]. */
private fun Screen.inWindow(): Screen = (this as? AcquisitionWindowScreen)?.screen ?: this
