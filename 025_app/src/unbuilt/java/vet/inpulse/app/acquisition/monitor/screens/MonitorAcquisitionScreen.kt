package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalSnackbarHostState
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.utils.rememberIsInPipMode
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import kotlin.uuid.Uuid
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.utils.createMonitorSummaryCharts
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.shared.krafiks.createExpandedPpgChart
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.shared.nibp.views.NibpAllChartsView
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.record_data.BloodPressureResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.launch
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.shared.views.SimulationWatermarkView
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorPatientInfoState
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.nibp_text
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.views.MonitorAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController

/**
 * The screen is keyed by recordRef. It is the Koin parameter for the view model, selects the
 * preview window and dialog screens for the same record, and is the value finishAcquisition
 * receives on close.
 */
class MonitorAcquisitionScreen(
    val recordRef: RecordRef
) : Screen {

    @Composable
    override fun Content() {
        // koinInject with parametersOf hands recordRef to the view model's definition, so the
        // injected instance is built for this record.
        val viewModel: MonitorAcquisitionViewModel = koinInject { parametersOf(recordRef) }
        // The acquisition service is used here only to finish the acquisition from the close
        // confirmation.
        val acquisitionService: AcquisitionService = koinInject()
        // Both come from composition locals supplied by the hosting window. windowController
        // drives fullscreen requests here and the PiP and close actions in
        // MonitorAcquisitionContent.
        val windowManager = LocalWindowManager.current
        val windowController = LocalWindowController.current
        
        // currentOrThrow fails fast when no snackbar host was provided above this screen, instead
        // of carrying on with a null host.
        val snackbarHostState = LocalSnackbarHostState.currentOrThrow
        // Scope tied to this composition. Coroutines launched in it, such as snackbar displays,
        // are cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()

        // Collecting state
        val chartPriorities by viewModel.chartPriorities.collectAsState()
        // Each collectAsState subscribes while Content is composed. The by delegate reads the
        // latest value wherever the variable is used, so a new emission recomposes the places that
        // read it.
        val enabledChartTypes by viewModel.enabledChartTypes.collectAsState()
        val summaryEcgChartData by viewModel.summaryEcgChartData.collectAsState()
        val hrvChartData by viewModel.hrvChartData.collectAsState()
        val capnoMaxAxis by viewModel.capnoMaxAxis.collectAsState()
        val summaryChartMode by viewModel.chartsViewMode.collectAsState()
        val ppgChartLimits by viewModel.ppgChartLimits.collectAsState()
        val visibleChartsCount by viewModel.visibleChartsCount.collectAsState()
        val summaryEcgGain by viewModel.summaryEcgGain.collectAsState()
        val onlineNibpChartData by viewModel.onlineNibpChartData.collectAsState()
        val currentNibpChartMode by viewModel.currentNibpChartMode.collectAsState()
        
        // History / Saved NIBP state
        val nibpMeasurements by viewModel.nibpMeasurements.collectAsState()
        // The flow comes from a function call made on every recomposition. collectAsState restarts
        // its collection whenever the returned flow is a different instance.
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure().collectAsState()
        val systolicResult by viewModel.systolicResult.collectAsState()
        val meanResult by viewModel.meanResult.collectAsState()
        val diastolicResult by viewModel.diastolicResult.collectAsState()

        // Holds the result id of the measurement under review, or null in any other mode. For
        // example, Review whose measurement has resultId X yields X, while a non-review mode
        // yields null. The remember is keyed on the mode, so a mode change rebuilds the
        // derivation.
        val selectedNibpMeasurementId by remember(currentNibpChartMode) {
            derivedStateOf {
                (currentNibpChartMode as? NibpChartMode.Review)?.measurement?.resultId
            }
        }

        val selectedEcgChartData by viewModel.selectedEcgChartData.collectAsState()
        val visibleEcgLeads by viewModel.selectedEcgLeads.collectAsState()
        val expandedEcgSpeed by viewModel.ecgSpeed.collectAsState()
        val expandedEcgGain by viewModel.ecgGain.collectAsState()
        val selectedEcgDataType by viewModel.ecgDataType.collectAsState()
        val totalRecordedTime by viewModel.totalEcgRecordedTime.collectAsState()
        val canRecord by viewModel.canRecord.collectAsState()
        val ecgRecordingState by viewModel.ecgRecordingState.collectAsState()
        val ecgBoxState by viewModel.ecgBoxState.collectAsState()
        val ppgBoxState by viewModel.ppgBoxState.collectAsState()
        val nibpBoxState by viewModel.nibpBoxState.collectAsState()
        val temperatureBoxState by viewModel.temperatureBoxState.collectAsState()
        val capnoBoxState by viewModel.capnoBoxState.collectAsState()
        val emitApneaAlert by viewModel.emitApneaAlert.collectAsState()
        // Narrows capnoBoxState to its visibility flag. The remember is keyed on the whole box
        // state, so every new box state recomputes it.
        val isCapnoVisible by remember(capnoBoxState) {
            derivedStateOf { capnoBoxState.isVisible }
        }
        val ecgLeadOff by viewModel.ecgLeadOff.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val deviceBattery by viewModel.battery.collectAsState()
        // Like the NIBP procedure flag, these flows come from function calls. isSoundOn is
        // inverted later to drive the grid's muted flag.
        val isPlaying by viewModel.isPlaying().collectAsState()
        val isSoundOn by viewModel.isPulseBeepSoundActive().collectAsState()
        val alertState by viewModel.alertState.collectAsState()
        val hrvMetricsSource by viewModel.hrvSource.collectAsState()
        val deviceBlinkingColor by viewModel.deviceBlinkingColor.collectAsState()
        // Chart settings feed the FPS flag, the lollipop flag and the configuration object passed
        // to the grid.
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.patientBreed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()

        // Carries the waveform, its angio flag, the PT info and the PT flag consumed by the grid.
        // The waveform and PT info are passed only when their flag is true; otherwise takeIf
        // yields null.
        val krafiksWaveformViewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()

        // This theme mode is the screen's own setting, combined with the system theme below.
        val anestheticThemeMode by viewModel.anestheticAcquisitionThemeMode.collectAsState()

        // Patient Info
        val patientInfoState by viewModel.monitorPatientInfoState.collectAsState()
        val isAlertSnoozed by viewModel.isAlertSnoozed().collectAsState()
        val isSimulation by viewModel.isSimulation().collectAsState()
        val keepBarsAlwaysVisible by viewModel.keepBarsAlwaysVisible.collectAsState()
        // Recomputed whenever chartConfig changes, since chartConfig is the remember key.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }

        // Untyped holder that starts as null. It uses plain remember, so its value is lost if
        // Content leaves composition.
        var nibpViewInfo by remember { mutableStateOf<Any?>(null) }

        // Close-confirmation flag, false until a close is requested.
        var showCloseConfirmation by remember { mutableStateOf(false) }

        // Each controller is remembered separately and paired with one AppDialog below by key, so
        // opening a controller shows only its own dialog.
        val configurationDialogController = rememberDialogController()
        val drugInfusionDialogController = rememberDialogController()
        val monitorEventsDialogController = rememberDialogController()
        val capnoCalibrationDialogController = rememberDialogController()

        // Patient Info
        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }
        
        // Read during composition, so a system theme switch recomposes Content and feeds the new
        // value into the remember keys below.
        val isSystemDark = isSystemInDarkTheme()
        // Dark theme applies for an explicit DARK setting, or for SYSTEM when the system is
        // dark; any other mode is light regardless of the system setting. isSystemDark is a
        // remember key so a system theme change recomputes it.
        val isDarkThemeEnabled by remember(anestheticThemeMode, isSystemDark) {
            derivedStateOf {
                anestheticThemeMode == ThemeMode.DARK || (anestheticThemeMode == ThemeMode.SYSTEM && isSystemDark)
            }
        }

        // True while the window is in picture-in-picture. It drives the two effects below and the
        // AnimatedContent target.
        val isPipMode = rememberIsInPipMode()

        // Restarts on every PiP change but acts only on entry. Leaving PiP does not restore the
        // previous priorities here. The last argument is passed as true.
        LaunchedEffect(isPipMode) {
            if (isPipMode) {
                // En PiP, priorizamos el canvas 2 sobre los números (representados por los tipos de Digits)
                viewModel.setChartPriorities(Canvas2, Digits, Canvas1, true)
            }
        }

        // Runs again whenever either key changes, so returning from PiP while connected requests
        // fullscreen again. Any state other than Connected requests nothing.
        LaunchedEffect(connectionState, isPipMode) {
            if (connectionState is DeviceConnectionState.Connected && !isPipMode) {
                windowController.requestFullscreen()
            }
        }

        // Strings are resolved in composition, so they follow locale changes. The pulse and capno
        // labels are uppercased; the heart-rate label is used as is.
        val hrLabel = stringResource(Res.string.hr_text)
        val pulseLabel = stringResource(Res.string.pulse_text).uppercase()
        val capnoLabel = stringResource(Res.string.capno_text).uppercase()
        val measurementStartedMsg = stringResource(Res.string.measurement_started)
        val gainMsg = stringResource(Res.string.ppg_gain_calibrating)
        val chartPreviewLabel = stringResource(Res.string.chart_preview)
        // currentOrThrow fails if no top bar state was provided.
        val topBarState = LocalTopBarState.currentOrThrow
        
        // Called on every composition of Content, setting an empty title with the boolean argument
        // true.
        topBarState.properties("", true)
        
        // Everything below, dialogs included, uses the theme resolved from isDarkThemeEnabled.
        // Dialogs therefore follow the monitor's own theme mode rather than only the system's.
        AppTheme(darkTheme = isDarkThemeEnabled) {
            // Crossfades between the two layouts when PiP changes. The content lambda branches on
            // isPipRes, the state being shown, so the outgoing layout keeps rendering its own
            // variant during the fade.
            AnimatedContent(
                targetState = isPipMode,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { isPipRes ->

                Column {
                    // In PiP only a bare top bar with the app icon is shown; the grid and its
                    // charts are left out.
                    if (isPipRes) {
                        InpulseTopBar(
                            showBackButton = false,
                            checkOfflineMode = false,
                            title = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Color.Unspecified keeps the icon's own colours instead of
                                    // tinting it.
                                    Icon(
                                        imageVector = Icons.Default.InpulseMonitorAppIcon,
                                        contentDescription = "PiP Connection",
                                        tint = Color.Unspecified,
                                        modifier = Modifier
                                            .size(18.dp)
                                    )
                                }
                            }
                        )
                    } else {
                        // Full layout. pipMode receives isPipRes, which is always false in this
                        // branch. Labels, theme, chart configuration, PPG limits and priorities
                        // come straight from the collected state, and the mute and snooze toggles
                        // go to the view model.
                        ResponsiveMonitorGrid(
                            hr = hrLabel,
                            pulse = pulseLabel,
                            capno = capnoLabel,
                            darkTheme = isDarkThemeEnabled,
                            pipMode = isPipRes,
                            configuration = chartConfig,
                            angiologyWaveform = krafiksWaveformViewInfo.waveform.takeIf { krafiksWaveformViewInfo.angioVisible },
                            ptElementInfo = krafiksWaveformViewInfo.ptInfo.takeIf { krafiksWaveformViewInfo.ptVisible },
                            summaryChartMode = summaryChartMode,
                            onConfigurationDialog = { configurationDialogController.open() },
                            ppgRange = ppgChartLimits,
                            isMuted = !isSoundOn,
                            alertSnoozed = isAlertSnoozed,
                            onToggleMuteClick = viewModel::toggleMutePulseBeep,
                            onToggleSnoozeClick = { viewModel.toggleAlertSnooze() },
                            bottomTextProvider = { section ->
                                when(section) {
                                    // Patient id, with a null id shown as an empty string.
                                    MonitorScreenSpace.UltraUpper1 -> (patientInfoState.id ?: "").ifEmpty { "" }
                                    // In simulation, the second slot shows "Simulation" instead of
                                    // the patient name. A null name becomes an empty string, and
                                    // every other section gets null.
                                    MonitorScreenSpace.UltraUpper2 -> (if (isSimulation) "Simulation" else patientInfoState.fullName ?: "")
                                    else -> null
                                }
                            },
                            chartPriorities = chartPriorities,
                            enabledChartTypes = enabledChartTypes,
                            lollipopMode = chartConfig.isLollipop,
                            ppgReferenceLimit = ppgChartLimits.ppgReferenceLimit
                        )
                    }
                }
            }

            // Each AppDialog pairs a controller with a distinct key. The factory builds the dialog
            // content, and its onExit closes the dialog through close().
            AppDialog(
                controller = drugInfusionDialogController,
                key = "drugInfusion",
                factory = { DrugInfusionContent(onExit = { close() }) }
            )
            // The configuration content receives the view model, so its edits go straight to it.
            AppDialog(
                controller = configurationDialogController,
                key = "config",
                factory = { ChartConfigurationContent(viewModel, onExit = { close() }) }
            )
            // The events dialog is handed its own controller instead of an onExit callback.
            AppDialog(
                controller = monitorEventsDialogController,
                key = "monitorEvents",
                factory = { MonitorEventsDialog(monitorEventsDialogController) }
            )
            // The capno calibration content also receives the view model, like the configuration
            // dialog.
            AppDialog(
                controller = capnoCalibrationDialogController,
                key = "capnoCalibration",
                factory = { CapnoCalibrationDialogContent(viewModel, onExit = { close() }) }
            )
            // Dialog para cambiar datos del paciente
            InputPatientInfoDialog(
                isVisible = openPatientInfoDialog,
                initialData = patientInfoState,
                onConfirm = {
                    openPatientInfoDialog = false
                },
                onDismiss = { openPatientInfoDialog = false }
            )
        }
    }

/**
 * Opens the anesthetic report chart preview for this record in its own window, or focuses a
 * preview window for the same record that is already open.
 */
@Suppress("UNUSED")
    fun openAnestheticReportChartPreview(
        windowManager: WindowManager,
        windowTitle: String,
    ) {
        // Reuse the preview window already open for this record instead of opening another one
        val openWindows = windowManager.windows.value.map { it.screen }
        // Matches on both the screen type and the recordId, so previews of other records do not
        // count.
        val alreadyOpen = openWindows.any {
            it is AnestheticReportChartPreviewScreen && it.recordId == recordRef.recordId
        }
        if (alreadyOpen) {
            // first cannot fail for an unchanged window list, because any just found a window
            // matching the same predicate. The entry is needed for its id.
            val existingWindowRef = windowManager.windows.value.first {
                val screen = it.screen
                screen is AnestheticReportChartPreviewScreen && screen.recordId == recordRef.recordId
            }
            // Focuses the existing window and returns without launching another.
            windowManager.bringToFront(existingWindowRef.id)
            return
        }
        // The new window is at least 1024 by 1024 dp and takes its title from the caller.
        windowManager.launchWindow(
            screen = AnestheticReportChartPreviewScreen(recordId = recordRef.recordId),
            minSize = DpSize(1024.dp, 1024.dp),
            title = windowTitle,
        )
    }

/**
 * Maps the theme mode to a dark flag: LIGHT is false, DARK is true, and SYSTEM follows the system
 * setting. The when expression has no else branch, so any new ThemeMode value must be handled here
 * before the code compiles.
 */
private fun isDarkThemeActive(
        systemIsDarkTheme: Boolean,
        anestheticThemeMode: State<ThemeMode>,
    ): Boolean = when (anestheticThemeMode.value) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemIsDarkTheme
    }

/**
 * Builds the summary-mode charts. It returns nothing unless the view mode is SUMMARY and the
 * shared waveform view has a measured size. It then keeps only enabled types, in priority order,
 * and hands every setting and data source to createMonitorSummaryCharts.
 */
private fun summaryCharts(
        viewModel: MonitorAcquisitionViewModel,
        isInPiPMode: Boolean,
        acquisitionColors: AcquisitionColors,
        hrText: String,
        pulseText: String,
        capnoText: String,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        chartPriorities: State<List<MonitorAcquisitionChartType>>,
        enabledChartTypes: State<Set<MonitorAcquisitionChartType>>,
        chartConfig: State<ChartSettingsData>,
        summaryEcgGain: State<EcgGain>,
        ppgChartLimits: State<Pair<Float, Float>>,
        ecgChartData: State<Map<EcgLead, OnlineEcgChartData>>,
        hrvChartData: State<WaveformData.Dynamic>,
        hrvSource: State<HrvSource>,
        gridColor: State<Color>,
        capnoMaxAxis: State<Float>,
        gridDivColor: State<Color>,
        visibleChartsCount: State<Int>,
        nibpLabel: String,
        // forwarded to the NIBP chart provider
        currentNibpChartMode: State<NibpChartMode>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): List<KrafiksChart> {
        // Any other mode returns no charts, which keeps the combined waveform state free of
        // summary charts while an expanded view is shown.
        if (chartsViewMode.value != MonitorChartsViewMode.SUMMARY) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        // A null size, or a zero width or height such as before the first layout pass, yields no
        // charts instead of laying them out into an empty area.
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        // Filtering keeps priority order: priorities [A, B, C] with enabled {C, A} give [A, C].
        val visibleTypes = chartPriorities.value.filter { it in enabledChartTypes.value }

        // Only the IR channel of the PPG data is passed here, while the expanded PPG view gets the
        // whole data object. The NIBP provider ignores its argument and builds the same chart
        // nibpSelectedChart builds for the expanded NIBP view. The legend is hidden in PiP.
        return createMonitorSummaryCharts(
            viewInfo = viewInfo,
            chartPriorities = visibleTypes,
            chartConfig = chartConfig.value,
            ecgGain = summaryEcgGain.value.gainValue,
            ecgVerticalMillimeters = viewModel.summaryEcgChartVerticalMillimeters,
            ppgChartVerticalLimits = ppgChartLimits.value,
            ppgChartData = viewModel.ppgChartData.ir,
            ecgChartData = ecgChartData.value,
            acquisitionColors = acquisitionColors,
            hrvChartData = hrvChartData.value,
            hrvSource = hrvSource.value,
            gridColor = gridColor.value,
            nibpChartProvider = { _ ->
                nibpSelectedChart(
                    acquisitionColors = acquisitionColors,
                    viewModel = viewModel,
                    nibpLabel = nibpLabel,
                    isInPiPMode = isInPiPMode,
                    currentNibpChartMode = currentNibpChartMode,
                    chartConfig = chartConfig,
                    onlineNibpChartData = onlineNibpChartData,
                    isPerformingNibpProcedure = isPerformingNibpProcedure,
                )
            },
            capnoChartData = viewModel.capnoChartData,
            capnoMaxAxis = capnoMaxAxis.value,
            capnoGridColor = gridDivColor.value,
            hrLabel = hrText,
            pulseLabel = pulseText,
            capnoLabel = capnoText,
            visibleChartsCount = visibleChartsCount.value,
            showSummaryLegend = !isInPiPMode,
        )
    }

/**
 * Builds the expanded ECG charts from the lead data selected for display, with the same mode and
 * size guards as the summary builder.
 */
private fun ecgExpandedCharts(
        viewModel: MonitorAcquisitionViewModel,
        ecgLabelColor: Color,
        isInPiPMode: Boolean,
        ecgSignalColor: Color,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        selectedEcgChartData: State<List<OnlineEcgChartData>>,
        expandedEcgGain: State<EcgGain>,
        chartConfig: State<ChartSettingsData>,
    ): List<KrafiksChart> {
        // Only ECG_EXPANDED produces charts here; every other mode contributes an empty list.
        if (chartsViewMode.value != MonitorChartsViewMode.ECG_EXPANDED) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()
        // The gain value is wrapped in StandardEcgGain, the line thickness comes from chart
        // settings, and the PiP flag and colours are passed through.
        return createOnlineMultiLeadEcgCharts(
            viewInfo = viewInfo,
            onlineEcgLeadIChartData = selectedEcgChartData.value,
            textColor = ecgLabelColor,
            ecgChartVerticalMillimeters = viewModel.ecgChartVerticalMillimeters,
            currentEcgGain = StandardEcgGain(expandedEcgGain.value),
            isInPiPMode = isInPiPMode,
            chartThicknessValue = chartConfig.value.chartThickness.value,
            lineColor = ecgSignalColor,
        )
    }

// --- NIBP EXPANDED ---
    private fun nibpExpandedCharts(
        acquisitionColors: AcquisitionColors,
        viewModel: MonitorAcquisitionViewModel,
        nibpLabel: String,
        isInPiPMode: Boolean,
        chartsViewMode: State<MonitorChartsViewMode>,
        nibpViewInfo: MutableState<SizeAndDensity?>,
        currentNibpChartMode: State<NibpChartMode>,
        chartConfig: State<ChartSettingsData>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): List<KrafiksChart> {
        // Unlike the other builders, this one takes its size from nibpViewInfo, the area reported
        // by the NIBP waveform view, not from the shared waveform view.
        if (chartsViewMode.value != MonitorChartsViewMode.NIBP_EXPANDED) return emptyList()
        val viewInfo = nibpViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        // The single chart is positioned with index 0 and divine 1 before being returned as a
        // one-element list.
        val chart = nibpSelectedChart(
            acquisitionColors = acquisitionColors,
            viewModel = viewModel,
            nibpLabel = nibpLabel,
            isInPiPMode = isInPiPMode,
            currentNibpChartMode = currentNibpChartMode,
            chartConfig = chartConfig,
            onlineNibpChartData = onlineNibpChartData,
            isPerformingNibpProcedure = isPerformingNibpProcedure,
        ).apply {
            configurePositionAndSizeAccordingToIndex(index = 0, viewInfo = viewInfo, divine = 1)
        }

        return listOf(chart)
    }

    /**
     * Builds the NIBP chart for the current mode from the State values, with two-decimal values
     * turned off. Taps on a history chart call changeCurrentChartToReview directly, mode changes
     * go to changeNibpChartMode, and the stop action goes to stopNibpProcedure.
     */
    private fun nibpSelectedChart(
        acquisitionColors: AcquisitionColors,
        viewModel: MonitorAcquisitionViewModel,
        nibpLabel: String,
        isInPiPMode: Boolean,
        currentNibpChartMode: State<NibpChartMode>,
        chartConfig: State<ChartSettingsData>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): KrafiksChart = createNibpSelectedChartView(
        modifier = Modifier.fillMaxSize(),
        mode = currentNibpChartMode.value,
        chartConfig = chartConfig.value,
        nibpSelectedChartData = onlineNibpChartData.value,
        isPerformingNibpProcedure = isPerformingNibpProcedure.value,
        nibpLabel = nibpLabel,
        nibpColor = acquisitionColors.nibp,
        useTwoDecimalValues = false,
        isInPiPMode = isInPiPMode,
        onHistoryChartTapped = viewModel::changeCurrentChartToReview,
        isSelectedHistoryChart = { },
        changeMode = viewModel::changeNibpChartMode,
        onStopNibpProcedure = viewModel::stopNibpProcedure,
    )

// --- PPG EXPANDED ---
    private fun ppgExpandedCharts(
        viewModel: MonitorAcquisitionViewModel,
        acquisitionColors: AcquisitionColors,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        ppgChartLimits: State<Pair<Float, Float>>,
        chartConfig: State<ChartSettingsData>,
    ): List<KrafiksChart> {
        // Only PPG_EXPANDED produces charts. This builder passes the full PPG data object, while
        // the summary builder passes only its IR channel.
        if (chartsViewMode.value != MonitorChartsViewMode.PPG_EXPANDED) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        return createExpandedPpgChart(
            viewInfo = viewInfo,
            ppgChartData = viewModel.ppgChartData,
            ppgChartLimits = ppgChartLimits.value,
            acquisitionColors = acquisitionColors,
            chartConfig = chartConfig.value,
        )
    }

/**
 * Concatenates the four lists in the fixed order summary, ECG, NIBP, PPG. When the lists come from
 * the builders above, at most one is non-empty, because each checks a different view mode. The
 * background colour is converted to the float vector form WaveformViewState takes.
 */
private fun waveformState(
        backgroundColor: Color,
        summaryCharts: State<List<KrafiksChart>>,
        ecgExpandedCharts: State<List<KrafiksChart>>,
        nibpExpandedChart: State<List<KrafiksChart>>,
        ppgExpandedChart: State<List<KrafiksChart>>,
    ): WaveformViewState {
        val charts = summaryCharts.value +
            ecgExpandedCharts.value +
            nibpExpandedChart.value +
            ppgExpandedChart.value

        return WaveformViewState(
            charts = charts,
            globalBackgroundColor = backgroundColor.toFloat4(),
        )
    }

/**
 * Stores the size reported by the NIBP view. Assigning a MutableState invalidates its readers, so
 * values keyed on it, such as the expanded NIBP chart, are rebuilt.
 */
private fun updateNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity?>, density: SizeAndDensity) {
        nibpViewInfo.value = density
    }

/**
 * Ignores the selection while an NIBP procedure is running; otherwise it switches the NIBP chart
 * to review of the given id.
 */
private fun changeReviewChart(
        viewModel: MonitorAcquisitionViewModel,
        isPerformingNibpProcedure: State<Boolean>,
        index: Uuid,
    ) {
        if (isPerformingNibpProcedure.value) return
        viewModel.changeCurrentChartToReview(index)
    }

    /**
     * Renders the shared waveform state. The state and the FPS flag arrive as lambdas, so their
     * reads happen inside this composable and a change recomposes from here rather than from the
     * caller.
     */
    @Suppress("LongMethod")
    @Composable
    private fun AnimatedVisibilityScope.acquisitionCharts(
        viewModel: MonitorAcquisitionViewModel,
        krafiksState: () -> WaveformViewState,
        showFps: () -> Boolean
    ) {
        AcquisitionChartsView(
            krafiksState = krafiksState(),
            onChartsSelectionChange = remember(viewModel) {
                viewModel::updateSelectedCharts
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 16.dp),
            showFps = showFps()
        )
    }

    /**
     * Expanded NIBP layout: a live waveform in the top 30 percent and the measurement history
     * charts below it. Values arrive as lambdas, so they are read inside this composable.
     */
    @Composable
    private fun AnimatedVisibilityScope.nibpContent(
        isPerformingNibpProcedure: () -> Boolean,
        viewModel: MonitorAcquisitionViewModel,
        krafiksState: () -> WaveformViewState,
        nibpBoxState: () -> NibpBoxState,
        showFps: () -> Boolean,
        nibpViewInfo: MutableState<SizeAndDensity>,
        nibpMeasurements: () -> Map<Uuid, NibpMeasurementChartData>,
        systolicResult: () -> BloodPressureResult?,
        meanResult: () -> BloodPressureResult?,
        diastolicResult: () -> BloodPressureResult?,
        selectedNibpMeasurementId: () -> Uuid?
    ) {
        // The size callback is remembered without keys, so it keeps the nibpViewInfo holder from
        // the first composition and writes each reported size into it through writeNibpViewInfo.
        // Measurement clicks go through selectNibpMeasurement, remembered per procedure lambda and
        // view model.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 40.dp, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top: live NIBP waveform
            NibpKrafiksChartView(
                krafiksState(),
                nibpBoxState().measurementState,
                nibpBoxState().pressure,
                showFps(),
                false,
                remember {
                    { sizeAndDensity ->
                        writeNibpViewInfo(nibpViewInfo, sizeAndDensity)
                    }
                },
                Modifier
                    .fillMaxWidth()
                    .weight(0.3f)
            )


            // Bottom: NIBP measurement charts
            NibpAllChartsView(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.7f),
                nibpMeasurements = nibpMeasurements(),
                systolicResult = systolicResult(),
                meanResult = meanResult(),
                diastolicResult = diastolicResult(),
                lastMeasurementId = selectedNibpMeasurementId(),
                isAnimate = false,
                onMeasurementClick = remember(isPerformingNibpProcedure, viewModel) {
                    { id ->
                        selectNibpMeasurement(viewModel, isPerformingNibpProcedure, id)
                    }
                }
            )
        }
    }

    /**
     * Works as a toggle: RECORDING_FORWARD stops the recording, and any other recording state
     * starts one. recordingState is a lambda, so the state is read at click time, not when the
     * callback was created.
     */
    private fun onRecordingClick(viewModel: MonitorAcquisitionViewModel, recordingState: () -> RecordingState) {
        if (recordingState() == RecordingState.RECORDING_FORWARD) {
            viewModel.stopRecording()
        } else {
            viewModel.startRecording()
        }
    }

/**
 * Starts PPG gain calibration, then reports it with the calibrating message through the snackbar
 * helper.
 */
private fun onCalibrateClick(
        viewModel: MonitorAcquisitionViewModel,
        ppgGainCalibrating: String,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope
    ) {
        viewModel.calibratePpgGain()
        snackBarHostState.showSnackBarMessage(scope, ppgGainCalibrating)
    }

/**
 * Works as a toggle for NIBP: IDLE requests a new procedure, and any other state cancels the
 * current one. The box state is read at click time, and a snackbar with the measurementStarted
 * text follows the call.
 */
private fun onNibpClick(
        viewModel: MonitorAcquisitionViewModel,
        measurementStarted: String,
        nibpBoxState: () -> NibpBoxState,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope
    ) {
        if (nibpBoxState().measurementState == NibpState.IDLE) {
            viewModel.requestNibpProcedure()
        } else {
            viewModel.cancelNibpProcedure()
        }
        snackBarHostState.showSnackBarMessage(scope, measurementStarted)
    }

    /**
     * Each of these getters returns a State's current value. Because the read goes through
     * State.value, calling one inside composition or derivedStateOf subscribes the caller to that
     * State.
     */
    private fun getGridMinor(state: State<Float>): Float = state.value

private fun getGridMajor(state: State<Float>): Float = state.value

private fun getGridColor(state: State<Color>): Color = state.value

private fun getGridDivColor(state: State<Color>): Color = state.value

private fun getSummaryCharts(state: State<List<KrafiksChart>>): List<KrafiksChart> = state.value

private fun getEcgExpandedCharts(state: State<List<KrafiksChart>>): List<KrafiksChart> = state.value

private fun getNibpExpandedCharts(state: State<List<KrafiksChart>>): List<KrafiksChart> = state.value

private fun getPpgExpandedCharts(state: State<List<KrafiksChart>>): List<KrafiksChart> = state.value

private fun getKrafiksState(state: State<WaveformViewState>): WaveformViewState = state.value

// Chart area: the regular charts or the expanded NIBP view, plus the simulation watermark on top.
    @Composable
    private fun contentLambda69_24(
        chartsViewModeDelegate: State<MonitorChartsViewMode>,
        viewModel: MonitorAcquisitionViewModel,
        krafiksStateDelegate: State<KrafiksState>,
        showFpsDelegate: State<Boolean>,
        isPerformingNibpProcedureDelegate: State<Boolean>,
        nibpBoxStateDelegate: State<NibpBoxState>,
        nibpViewInfoDelegate: MutableState<ComponentInfo>,
        nibpMeasurementsDelegate: State<List<NibpMeasurement.Type>>,
        nibpSystolicResultDelegate: State<SharedNibpResult>,
        nibpMeanResultDelegate: State<SharedNibpResult>,
        nibpDiastolicResultDelegate: State<SharedNibpResult>,
        selectedNibpMeasurementIdDelegate: State<Uuid?>,
        isSimulationDelegate: State<Boolean>,
        modifier: Modifier,
    ) {
        // The two AnimatedVisibility blocks use complementary conditions on the view mode, so
        // exactly one of the regular charts and the NIBP layout is visible. None transitions make
        // the switch immediate. Box draws later children over earlier ones.
        Box(
            modifier = modifier,
            content = {
                AnimatedVisibility(
                    visible = (contentLambda7(chartsViewModeDelegate) != MonitorChartsViewMode.NIBP_EXPANDED),
                    modifier = Modifier.fillMaxSize(),
                    enter = EnterTransition.None,
                    exit = ExitTransition.None,
                    content = {
                        contentLambda69_24_0_0(
                            viewModel,
                            krafiksStateDelegate,
                            showFpsDelegate,
                        )
                    },
                )
                AnimatedVisibility(
                    visible = (contentLambda7(chartsViewModeDelegate) == MonitorChartsViewMode.NIBP_EXPANDED),
                    modifier = Modifier.fillMaxSize(),
                    enter = EnterTransition.None,
                    exit = ExitTransition.None,
                    content = {
                        contentLambda69_24_0_1(
                            isPerformingNibpProcedureDelegate,
                            viewModel,
                            krafiksStateDelegate,
                            nibpBoxStateDelegate,
                            showFpsDelegate,
                            nibpViewInfoDelegate,
                            nibpMeasurementsDelegate,
                            nibpSystolicResultDelegate,
                            nibpMeanResultDelegate,
                            nibpDiastolicResultDelegate,
                            selectedNibpMeasurementIdDelegate,
                        )
                    },
                )
                if (contentLambda52(isSimulationDelegate)) {
                    // Spans the whole chart area of the Box.
                    SimulationWatermarkView(modifier = Modifier.fillMaxSize())
                }
            },
        )
    }

// ECG controls bar, shown only while the ECG chart is expanded.
    @Composable
    private fun BoxScope.contentLambda69_25(
        viewModel: MonitorAcquisitionViewModel,
        chartsViewModeDelegate: State<MonitorChartsViewMode>,
        ecgLeadOffDelegate: State<EcgLeadOff>,
        ecgDataTypeDelegate: State<EcgDataType>,
        visibleEcgLeadsDelegate: State<Set<EcgLead>>,
        expandedEcgGainDelegate: State<EcgGain>,
        expandedEcgSpeedDelegate: State<EcgSpeed>,
    ) {
        if (contentLambda7(chartsViewModeDelegate) == MonitorChartsViewMode.ECG_EXPANDED) {
            // Aligned to the bottom of the enclosing Box, 100 dp tall with 16 dp side padding. The
            // change callbacks are bound references remembered per view model, while the displayed
            // values are read through the contentLambda helpers.
            EcgAcquisitionBottomBarView(
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp).height(100.dp)
                    .fillMaxWidth(),
                isEditable = true,
                ecgLeadOff = contentLambda36(ecgLeadOffDelegate),
                ecgDataType = contentLambda24(ecgDataTypeDelegate),
                visibleLeads = contentLambda21(visibleEcgLeadsDelegate),
                onECGLeadVisibilityChange = remember(viewModel) { viewModel::onECGLeadVisibilityChange },
                gain = contentLambda23(expandedEcgGainDelegate),
                speed = contentLambda22(expandedEcgSpeedDelegate),
                onGainChange = remember(viewModel) { viewModel::onECGGainChange },
                onSpeedChange = remember(viewModel) { viewModel::onECGSpeedChange },
            )
        }
    }

    /**
     * Shows a short snackbar that replaces any snackbar currently visible, and invokes
     * onActionPerformed only when the snackbar's action is used.
     */
    private fun contentShowSnackBarMessage(
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope,
        message: String,
        withDismissAction: Boolean,
        onActionPerformed: () -> Unit,
    ) {
        // SnackbarHostState shows one snackbar at a time and queues the rest. Dismissing the
        // current one first lets the new message appear immediately instead of waiting.
        snackBarHostState.currentSnackbarData?.dismiss()
        // showSnackbar suspends until the snackbar is dismissed or its action performed, so it
        // runs in a launched coroutine instead of the caller's frame.
        scope.launch {
            val result = snackBarHostState.showSnackbar(
                message = message,
                withDismissAction = withDismissAction,
                duration = SnackbarDuration.Short,
            )
            // A dismissal, whether by timeout or by the dismiss action, does nothing.
            when (result) {
                SnackbarResult.ActionPerformed -> onActionPerformed()
                SnackbarResult.Dismissed -> Unit
            }
        }
    }

    /**
     * Like the getters above, each read helper returns the State's current value and each write
     * helper assigns it. All change tracking comes from the State itself, not from these
     * functions.
     */
    private fun readChartPriorities(chartPriorities: State<List<MonitorAcquisitionChartType>>): List<MonitorAcquisitionChartType> {
        return chartPriorities.value
    }

    private fun readEnabledChartTypes(enabledChartTypes: State<Set<MonitorAcquisitionChartType>>): Set<MonitorAcquisitionChartType> {
        return enabledChartTypes.value
    }

    private fun readEcgChartData(ecgChartData: State<Map<EcgLead, OnlineEcgChartData>>): Map<EcgLead, OnlineEcgChartData> {
        return ecgChartData.value
    }

private fun readHrvChartData(hrvChartData: State<WaveformData.Dynamic>): WaveformData.Dynamic {
        return hrvChartData.value
    }

private fun readCapnoMaxAxis(capnoMaxAxis: State<Float>): Float {
        return capnoMaxAxis.value
    }

private fun readChartsViewMode(chartsViewMode: State<MonitorChartsViewMode>): MonitorChartsViewMode {
        return chartsViewMode.value
    }

    private fun readPpgChartLimits(ppgChartLimits: State<Pair<Float, Float>>): Pair<Float, Float> {
        return ppgChartLimits.value
    }

private fun readVisibleChartsCount(visibleChartsCount: State<Int>): Int {
        return visibleChartsCount.value
    }

private fun readSummaryEcgGain(summaryEcgGain: State<EcgGain>): EcgGain {
        return summaryEcgGain.value
    }

private fun readOnlineNibpChartData(onlineNibpChartData: State<WaveformData.Dynamic>): WaveformData.Dynamic {
        return onlineNibpChartData.value
    }

private fun readCurrentNibpChartMode(currentNibpChartMode: State<NibpChartMode>): NibpChartMode {
        return currentNibpChartMode.value
    }

    private fun readNibpMeasurements(nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>): Map<Uuid, NibpMeasurementChartData> {
        return nibpMeasurements.value
    }

private fun readIsPerformingNibpProcedure(isPerformingNibpProcedure: State<Boolean>): Boolean {
        return isPerformingNibpProcedure.value
    }

private fun readNibpSystolicResult(nibpSystolicResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpSystolicResult.value
    }

private fun readNibpMeanResult(nibpMeanResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpMeanResult.value
    }

private fun readNibpDiastolicResult(nibpDiastolicResult: State<BloodPressureResult>): BloodPressureResult {
        return nibpDiastolicResult.value
    }

    private fun readSelectedNibpMeasurementId(selectedNibpMeasurementId: State<Uuid>): Uuid {
        return selectedNibpMeasurementId.value
    }

private fun readSelectedEcgChartData(selectedEcgChartData: State<List<OnlineEcgChartData>>): List<OnlineEcgChartData> {
        return selectedEcgChartData.value
    }

private fun readVisibleEcgLeads(visibleEcgLeads: State<Set<EcgLead>>): Set<EcgLead> {
        return visibleEcgLeads.value
    }

private fun readExpandedEcgSpeed(expandedEcgSpeed: State<EcgSpeed>): EcgSpeed {
        return expandedEcgSpeed.value
    }

private fun readExpandedEcgGain(expandedEcgGain: State<EcgGain>): EcgGain {
        return expandedEcgGain.value
    }

private fun readEcgDataType(ecgDataType: State<EcgDataType>): EcgDataType {
        return ecgDataType.value
    }

    private fun readTotalTime(totalTime: State<String>): String {
        return totalTime.value
    }

private fun readCanRecord(canRecord: State<Boolean>): Boolean {
        return canRecord.value
    }

private fun readRecordingState(recordingState: State<RecordingState>): RecordingState {
        return recordingState.value
    }

private fun readEcgBoxState(ecgBoxState: State<EcgBoxState>): EcgBoxState {
        return ecgBoxState.value
    }

private fun readPpgBoxState(ppgBoxState: State<PpgBoxState>): PpgBoxState {
        return ppgBoxState.value
    }

private fun readNibpBoxState(nibpBoxState: State<NibpBoxState>): NibpBoxState {
        return nibpBoxState.value
    }

private fun readTemperatureBoxState(temperatureBoxState: State<TemperatureBoxState>): TemperatureBoxState {
        return temperatureBoxState.value
    }

private fun readCapnoBoxState(capnoBoxState: State<CapnoBoxState>): CapnoBoxState {
        return capnoBoxState.value
    }

private fun readEmitApneaAlert(emitApneaAlert: State<Boolean>): Boolean {
        return emitApneaAlert.value
    }

private fun readIsCapnoVisible(isCapnoVisible: State<Boolean>): Boolean {
        return isCapnoVisible.value
    }

private fun readEcgLeadOff(ecgLeadOff: State<EcgLeadOff>): EcgLeadOff {
        return ecgLeadOff.value
    }

private fun readConnectionState(connectionState: State<DeviceConnectionState>): DeviceConnectionState {
        return connectionState.value
    }

private fun readBattery(battery: State<BatteryInfoModel>): BatteryInfoModel {
        return battery.value
    }

private fun readIsPlaying(isPlaying: State<Boolean>): Boolean {
        return isPlaying.value
    }

private fun readIsSoundOn(isSoundOn: State<Boolean>): Boolean {
        return isSoundOn.value
    }

private fun readAlertState(alertState: State<AcquisitionAlertState>): AcquisitionAlertState {
        return alertState.value
    }

private fun readHrvSource(hrvSource: State<HrvSource>): HrvSource {
        return hrvSource.value
    }

    private fun readDeviceBlinkColor(deviceBlinkColor: State<Color>): Color {
        return deviceBlinkColor.value
    }

private fun readChartConfig(chartConfig: State<ChartSettingsData>): ChartSettingsData {
        return chartConfig.value
    }

private fun readSpecies(species: State<KnownSpecies>): KnownSpecies {
        return species.value
    }

private fun readBreed(breed: State<PatientBreed>): PatientBreed {
        return breed.value
    }

private fun readDebugData(debugData: State<AcquisitionDebugData>): AcquisitionDebugData {
        return debugData.value
    }

    private fun readKrafiksWaveformViewInfo(krafiksWaveformViewInfo: State<SizeAndDensity>): SizeAndDensity {
        return krafiksWaveformViewInfo.value
    }

private fun readAnestheticThemeMode(anestheticThemeMode: State<ThemeMode>): ThemeMode {
        return anestheticThemeMode.value
    }

private fun readPatientInfoState(patientInfoState: State<MonitorPatientInfoState>): MonitorPatientInfoState {
        return patientInfoState.value
    }

private fun readIsAlertSnoozed(isAlertSnoozed: State<Boolean>): Boolean {
        return isAlertSnoozed.value
    }

private fun readIsSimulation(isSimulation: State<Boolean>): Boolean {
        return isSimulation.value
    }

private fun readKeepBarsAlwaysVisible(keepBarsAlwaysVisible: State<Boolean>): Boolean {
        return keepBarsAlwaysVisible.value
    }

private fun readShowFps(showFps: State<Boolean>): Boolean {
        return showFps.value
    }

    private fun readNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity>): SizeAndDensity {
        return nibpViewInfo.value
    }

    /**
     * Target of nibpContent's size callback. The written size is what the expanded NIBP chart
     * builder is keyed on.
     */
    private fun writeNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity>, density: SizeAndDensity): Unit {
        nibpViewInfo.value = density
    }

    private fun readShowCloseConfirmation(showCloseConfirmation: MutableState<Boolean>): Boolean {
        return showCloseConfirmation.value
    }

    /**
     * Setting true shows the finish-and-close dialog in MonitorAcquisitionContent; false hides it.
     */
    private fun writeShowCloseConfirmation(showCloseConfirmation: MutableState<Boolean>, value: Boolean): Unit {
        showCloseConfirmation.value = value
    }

private fun readOpenPatientInfoDialog(openPatientInfoDialog: MutableState<Boolean>): Boolean {
        return openPatientInfoDialog.value
    }

    /**
     * Setting true shows the patient info dialog, whose onClose writes false.
     */
    private fun writeOpenPatientInfoDialog(openPatientInfoDialog: MutableState<Boolean>, value: Boolean): Unit {
        openPatientInfoDialog.value = value
    }

private fun readDarkMode(darkMode: State<Boolean>): Boolean {
        return darkMode.value
    }

    /**
     * Builds the full monitor in this order: grid colours from the theme and contrast settings,
     * one derived chart list per view mode, their combined Krafiks state, then
     * MonitorAcquisitionView with every value and callback, followed by the patient info,
     * configuration, events, drug infusion, close confirmation and capno zeroing dialogs. Each
     * derived value pairs remember keys with derivedStateOf: changed keys recreate it, and State
     * reads inside it also trigger recomputation.
     */
    @Composable
    private fun MonitorAcquisitionContent(
        hrText: String,
        pulseText: String,
        capnoText: String,
        isInPiPMode: Boolean,
        viewModel: MonitorAcquisitionViewModel,
        configurationDialogController: DialogController,
        monitorEventsDialogController: DialogController,
        drugInfusionDialogController: DialogController,
        capnoCalibrationDialogController: DialogController,
        openPatientInfoDialog: MutableState<Boolean>,
        recordingState: State<RecordingState>,
        windowManager: WindowManager,
        chartPreviewText: String,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope,
        ppgGainCalibrating: String,
        nibpBoxState: State<NibpBoxState>,
        measurementStarted: String,
        windowController: WindowController?,
        acquisitionService: AcquisitionService,
        darkMode: State<Boolean>,
        chartConfig: State<ChartSettingsData>,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity>,
        chartPriorities: State<List<*>>,
        summaryEcgGain: State<EcgGain>,
        ppgChartLimits: State<Pair<*, *>?>,
        ecgChartData: State<Map<*, *>?>,
        hrvChartData: State<WaveformData.Dynamic?>,
        hrvSource: State<HrvSource>,
        currentNibpChartMode: State<NibpChartMode>,
        onlineNibpChartData: State<WaveformData.Dynamic?>,
        isPerformingNibpProcedure: State<Boolean>,
        capnoMaxAxis: State<Float>,
        visibleChartsCount: State<Int>,
        enabledChartTypes: State<*>,
        selectedEcgChartData: State<List<*>>,
        expandedEcgGain: State<EcgGain>,
        nibpViewInfo: MutableState<SizeAndDensity>,
        ecgBoxState: State<EcgBoxState>,
        ppgBoxState: State<PpgBoxState>,
        totalTime: State<String?>,
        temperatureBoxState: State<TemperatureBoxState?>,
        capnoBoxState: State<CapnoBoxState?>,
        emitApneaAlert: State<Boolean>,
        alertState: State<AcquisitionAlertState?>,
        isAlertSnoozed: State<Boolean>,
        battery: State<BatteryInfoModel?>,
        connectionState: State<DeviceConnectionState>,
        isPlaying: State<Boolean>,
        isSoundOn: State<Boolean>,
        canRecord: State<Boolean>,
        species: State<KnownSpecies?>,
        patientInfoState: State<PatientInfoData>,
        breed: State<PatientBreed?>,
        isCapnoVisible: State<Boolean>,
        debugData: State<AcquisitionDebugData?>,
        keepBarsAlwaysVisible: State<Boolean>,
        showFps: State<Boolean>,
        nibpMeasurements: State<*>,
        nibpSystolicResult: State<*>,
        nibpMeanResult: State<*>,
        nibpDiastolicResult: State<*>,
        selectedNibpMeasurementId: State<Long?>,
        isSimulation: State<Boolean>,
        ecgLeadOff: State<Boolean?>,
        ecgDataType: State<*>,
        visibleEcgLeads: State<*>,
        expandedEcgSpeed: State<*>,
        showCloseConfirmation: MutableState<Boolean>
    ) {
        // Chart colours come from the acquisition and ECG analysis style locals, so they follow
        // the active theme.
        val acquisitionColors = acquisitionColorsStyle.current
        val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
        // Lead labels use the theme's onSurface colour, paired with the surface background used
        // for the charts below.
        val ecgLabelColor = MaterialTheme.colorScheme.onSurface

        // In dark mode the grid brightness is inverted
        val gridMinor = remember(
            darkMode.value,
            chartConfig.value,
        ) {
            // For example, a minor contrast of 0.2 stays 0.2 in light mode and becomes 1.0 - 0.2 =
            // 0.8 in dark mode.
            derivedStateOf {
                if (darkMode.value) {
                    1.0f - chartConfig.value.gridContrast.minor
                } else {
                    chartConfig.value.gridContrast.minor
                }
            }
        }

        val gridMajor = remember(
            darkMode.value,
            chartConfig.value,
        ) {
            // Same inversion for major lines: a major contrast of 0.6 becomes 0.4 in dark mode.
            derivedStateOf {
                if (darkMode.value) {
                    1f - chartConfig.value.gridContrast.major
                } else {
                    chartConfig.value.gridContrast.major
                }
            }
        }

        // Hue and saturation are zero, so the colour is a pure grey whose brightness is the minor
        // value; 0.8 gives a light grey. animateColorAsState eases the change when the theme or
        // contrast changes instead of switching at once.
        val gridColor = animateColorAsState(
            HSV(
                h = 0f,
                s = 0f,
                v = gridMinor.value,
                alpha = 1f,
            ).toColor(),
        )

        // Major grid lines use the same grey scheme, with gridMajor as the brightness.
        val gridDivColor = animateColorAsState(
            HSV(
                h = 0f,
                s = 0f,
                v = gridMajor.value,
                alpha = 1f,
            ).toColor(),
        )

        // Resolved once and shared by the summary and expanded NIBP chart builders.
        val nibpLabel = stringResource(Res.string.nibp_text)

        // Keyed on the mode, view size, priorities, settings, gain, data, colours, labels and PiP
        // flag. Any changed key creates a new derivedStateOf, so the summary chart list is
        // rebuilt.
        val summaryCharts = remember(
            chartsViewMode.value,
            krafiksWaveformViewInfo.value,
            chartPriorities.value,
            chartConfig.value,
            summaryEcgGain.value,
            ppgChartLimits.value,
            ecgChartData.value,
            acquisitionColors,
            hrvChartData.value,
            hrvSource.value,
            gridColor.value,
            currentNibpChartMode.value,
            onlineNibpChartData.value,
            nibpLabel,
            isPerformingNibpProcedure.value,
            capnoMaxAxis.value,
            gridDivColor.value,
            hrText,
            pulseText,
            capnoText,
            visibleChartsCount.value,
            isInPiPMode,
        ) {
            // The builder receives State holders, not values, so the reads it makes run inside
            // derivedStateOf and are tracked there.
            derivedStateOf {
                buildSummaryCharts(
                    viewModel, isInPiPMode, acquisitionColors, hrText, pulseText, capnoText,
                    chartsViewMode, krafiksWaveformViewInfo, chartPriorities, enabledChartTypes,
                    chartConfig, summaryEcgGain, ppgChartLimits, ecgChartData, hrvChartData,
                    hrvSource, gridColor, capnoMaxAxis, gridDivColor, visibleChartsCount, nibpLabel,
                    currentNibpChartMode, onlineNibpChartData, isPerformingNibpProcedure,
                )
            }
        }

        // Rebuilt when the view mode, view size, settings, selected lead data, label or signal
        // colour, gain, or PiP flag changes.
        val ecgExpandedCharts = remember(
            chartsViewMode.value,
            krafiksWaveformViewInfo.value,
            chartConfig.value,
            selectedEcgChartData.value,
            ecgLabelColor,
            expandedEcgGain.value,
            ecgSignalColor,
            isInPiPMode,
        ) {
            derivedStateOf {
                buildEcgExpandedCharts(
                    viewModel, ecgLabelColor, isInPiPMode, ecgSignalColor, chartsViewMode,
                    krafiksWaveformViewInfo, selectedEcgChartData, expandedEcgGain, chartConfig,
                )
            }
        }

        // Keyed on nibpViewInfo.value, the NIBP view's own size, so the expanded NIBP chart is
        // rebuilt once that view reports its layout.
        val nibpExpandedChart =
            remember(
                chartsViewMode.value,
                nibpViewInfo.value,
                chartConfig.value,
                currentNibpChartMode.value,
                onlineNibpChartData.value,
                acquisitionColors,
                nibpLabel,
                isPerformingNibpProcedure.value,
                isInPiPMode,
            ) {
                derivedStateOf {
                    buildNibpExpandedChart(
                        acquisitionColors, viewModel, nibpLabel, isInPiPMode, chartsViewMode,
                        nibpViewInfo, currentNibpChartMode, chartConfig, onlineNibpChartData,
                        isPerformingNibpProcedure,
                    )
                }
            }

        // Keyed on the shared view size, PPG limits, colours and settings.
        val ppgExpandedChart = remember(
            krafiksWaveformViewInfo.value,
            ppgChartLimits.value,
            acquisitionColors,
            chartConfig.value,
        ) {
            derivedStateOf {
                buildPpgExpandedChart(
                    viewModel, acquisitionColors, chartsViewMode, krafiksWaveformViewInfo,
                    ppgChartLimits, chartConfig,
                )
            }
        }

        // The same surface colour becomes the Krafiks background.
        val backgroundColor = MaterialTheme.colorScheme.surface

        // Keyed on the four derived chart lists and the background, all passed to
        // buildKrafiksState as holders rather than values.
        val krafiksState = remember(
            summaryCharts.value,
            ecgExpandedCharts.value,
            nibpExpandedChart.value,
            ppgExpandedChart.value,
            backgroundColor,
        ) {
            derivedStateOf {
                buildKrafiksState(
                    backgroundColor, summaryCharts, ecgExpandedCharts, nibpExpandedChart,
                    ppgExpandedChart,
                )
            }
        }

        // Arguments are positional, so their order must match MonitorAcquisitionView's parameter
        // list. Many neighbours share a type, such as the Booleans and the callbacks, and a swap
        // would still compile while binding the wrong value. The patient species name, patient
        // name and breed name are unwrapped from nullable holders here.
        MonitorAcquisitionView(
            Modifier.fillMaxSize(),
            ecgBoxState.value,
            ppgBoxState.value,
            nibpBoxState.value,
            totalTime.value,
            temperatureBoxState.value,
            capnoBoxState.value,
            emitApneaAlert.value,
            alertState.value,
            isAlertSnoozed.value,
            recordingState.value,
            isPlaying.value,
            isSoundOn.value,
            battery.value,
            connectionState.value,
            canRecord.value,
            species.value,
            patientInfoState.value.patient.species?.name,
            patientInfoState.value.patient.name,
            breed.value?.name,
            isCapnoVisible.value,
            debugData.value,
            isInPiPMode,
            keepBarsAlwaysVisible.value,
            { openPatientInfoDialog.value = true },
            { modifier ->
                MonitorCharts(
                    chartsViewMode, viewModel, krafiksState, showFps, isPerformingNibpProcedure,
                    nibpBoxState, nibpViewInfo, nibpMeasurements, nibpSystolicResult, nibpMeanResult,
                    nibpDiastolicResult, selectedNibpMeasurementId, isSimulation, modifier,
                )
            },
            {
                // Fills the overlay slot with the ECG controls. The play and beep toggles that
                // follow flip their MutableStateFlow values with update, which applies each change
                // atomically.
                EcgChartOverlay(
                    viewModel, chartsViewMode, ecgLeadOff, ecgDataType, visibleEcgLeads,
                    expandedEcgGain, expandedEcgSpeed,
                )
            },
            { onRecordClick(viewModel, recordingState) },
            { openAnestheticReportChartPreview(windowManager, chartPreviewText) },
            { viewModel.isPlaying.update { !it } },
            { viewModel.isPulseBeepSoundActive.update { !it } },
            viewModel::snoozeAlert,
            { showCloseConfirmation.value = true },
            configurationDialogController::open,
            drugInfusionDialogController::open,
            monitorEventsDialogController::open,
            { onPpgGainCalibrationClick(viewModel, ppgGainCalibrating, snackBarHostState, scope) },
            capnoCalibrationDialogController::open,
            { onNibpMeasurementClick(viewModel, measurementStarted, nibpBoxState, snackBarHostState, scope) },
            viewModel::stopNibpMeasurement,
            viewModel::setChartsViewMode,
            { windowController?.setPipMode(true) },
        )

        // with(patient) makes weight, age, name and ownerName resolve on the patient. this.species
        // and this.breed also refer to the patient's own fields, not to the screen's species and
        // breed states.
        if (openPatientInfoDialog.value) {
            with(patientInfoState.value.patient) {
                AcquisitionPatientInfoDialogView(
                    patientWeight = weight, patientAge = age,
                    patientName = name, ownerName = ownerName,
                    establishmentName = patientInfoState.value.establishmentName,
                    examDate = patientInfoState.value.examDateTime,
                    responsibleVetName = patientInfoState.value.responsibleVetName,
                    species = this.species, breed = this.breed,
                    surgeonName = patientInfoState.value.surgeonName,
                    auxiliary1Name = patientInfoState.value.auxiliary1Name,
                    auxiliary2Name = patientInfoState.value.auxiliary2Name,
                    onClose = { openPatientInfoDialog.value = false },
                )
            }
        }

        // The configuration screen is created on each composition with the current species, shown
        // through its controller, and limited to 700 dp in height.
        ScreenDialogWithController(
            controller = configurationDialogController,
            screen = MonitorAcquisitionConfigurationScreen(
                recordRef, species.value
            ), modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp)
        )

        // Events list for this record's id, with the same padding and height limit.
        ScreenDialogWithController(
            controller = monitorEventsDialogController,
            screen = MonitorEventsListScreen(
                recordRef.recordId
            ),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Drug infusion list for this record's id, with the same padding and height limit.
        ScreenDialogWithController(
            controller = drugInfusionDialogController,
            screen = MonitorDrugInfusionsListScreen(
                recordRef.recordId
            ),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Finishing runs in order: focus the root window if one exists, finish the acquisition for
        // this record, then close this window. A null windowController skips only the close.
        if (showCloseConfirmation.value) {
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmation.value = false },
                onFinish = {
                    // Bring the main window back before this acquisition window closes
                    windowManager.windows.value.firstOrNull { it.screen is RootScreen }
                        ?.let { it ->
                            windowManager.bringToFront(it.id)
                        }
                    acquisitionService.finishAcquisition(recordRef)
                    windowController?.close()
                },
            )
        }

        // Capno zeroing uses a fixed 320 dp height instead of the 700 dp maximum used by the other
        // screen dialogs.
        ScreenDialogWithController(
            controller = capnoCalibrationDialogController,
            screen = CapnoZeroingScreen(recordRef),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .height(320.dp),
        )
    }

}
