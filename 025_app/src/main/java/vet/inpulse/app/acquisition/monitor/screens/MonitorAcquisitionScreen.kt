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

class MonitorAcquisitionScreen(
    val recordRef: RecordRef
) : Screen {

    @Composable
    override fun Content() {
        // The view model is injected with recordRef as its parameter, so each record gets a view
        // model built for that record.
        val viewModel: MonitorAcquisitionViewModel = koinInject { parametersOf(recordRef) }
        val acquisitionService: AcquisitionService = koinInject()
        val windowManager = LocalWindowManager.current
        val windowController = LocalWindowController.current
        
        val snackbarHostState = LocalSnackbarHostState.currentOrThrow
        val scope = rememberCoroutineScope()

        // Collecting state
        val chartPriorities by viewModel.chartPriorities.collectAsState()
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
        // isPerformingNibpProcedure, isPlaying and similar members are functions; each
        // recomposition calls them again, so they need to return a stable flow for collectAsState
        // to keep its subscription.
        val isPerformingNibpProcedure by viewModel.isPerformingNibpProcedure().collectAsState()
        val systolicResult by viewModel.systolicResult.collectAsState()
        val meanResult by viewModel.meanResult.collectAsState()
        val diastolicResult by viewModel.diastolicResult.collectAsState()

        // Keyed on currentNibpChartMode so a new mode instance rebuilds the derived value; it is
        // null unless the mode is Review, which means no measurement is selected in live mode.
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
        // Keyed on capnoBoxState, so the derived flag is rebuilt whenever a new box state arrives
        // and simply mirrors its isVisible value.
        val isCapnoVisible by remember(capnoBoxState) {
            derivedStateOf { capnoBoxState.isVisible }
        }
        val ecgLeadOff by viewModel.ecgLeadOff.collectAsState()
        val connectionState by viewModel.connectionState.collectAsState()
        val deviceBattery by viewModel.battery.collectAsState()
        val isPlaying by viewModel.isPlaying().collectAsState()
        val isSoundOn by viewModel.isPulseBeepSoundActive().collectAsState()
        val alertState by viewModel.alertState.collectAsState()
        val hrvMetricsSource by viewModel.hrvSource.collectAsState()
        val deviceBlinkingColor by viewModel.deviceBlinkingColor.collectAsState()
        val chartConfig by viewModel.chartConfig.collectAsState()
        val species by viewModel.species.collectAsState()
        val breed by viewModel.patientBreed.collectAsState()
        val debugData by viewModel.debugData.collectAsState()

        val krafiksWaveformViewInfo by viewModel.krafiksWaveformViewInfo.collectAsState()

        val anestheticThemeMode by viewModel.anestheticAcquisitionThemeMode.collectAsState()

        // Patient Info
        val patientInfoState by viewModel.monitorPatientInfoState.collectAsState()
        val isAlertSnoozed by viewModel.isAlertSnoozed().collectAsState()
        val isSimulation by viewModel.isSimulation().collectAsState()
        val keepBarsAlwaysVisible by viewModel.keepBarsAlwaysVisible.collectAsState()
        // Keyed on chartConfig in the same way; showFps follows the latest configuration.
        val showFps by remember(chartConfig) { derivedStateOf { chartConfig.showFps } }

        var nibpViewInfo by remember { mutableStateOf<Any?>(null) }

        var showCloseConfirmation by remember { mutableStateOf(false) }

        val configurationDialogController = rememberDialogController()
        val drugInfusionDialogController = rememberDialogController()
        val monitorEventsDialogController = rememberDialogController()
        val capnoCalibrationDialogController = rememberDialogController()

        // Patient Info
        var openPatientInfoDialog by rememberSaveable { mutableStateOf(false) }
        
        val isSystemDark = isSystemInDarkTheme()
        // Dark theme applies for an explicit DARK setting, or for AUTOMATIC when the system is
        // dark; any other mode is light regardless of the system setting. isSystemDark is a
        // remember key so a system theme change recomputes it.
        val isDarkThemeEnabled by remember(anestheticThemeMode, isSystemDark) {
            derivedStateOf {
                anestheticThemeMode == ThemeMode.DARK || (anestheticThemeMode == ThemeMode.AUTOMATIC && isSystemDark)
            }
        }

        val isPipMode = rememberIsInPipMode()

        // Priorities are changed only when entering PiP; leaving PiP does not restore the previous
        // order here, so the PiP ordering stays until something else sets it.
        LaunchedEffect(isPipMode) {
            if (isPipMode) {
                // En PiP, priorizamos el canvas 2 sobre los números (representados por los tipos de Digits)
                viewModel.setChartPriorities(Canvas2, Digits, Canvas1, true)
            }
        }

        // Fullscreen is requested only while connected and not in PiP; the effect re-runs whenever
        // either key changes, so leaving PiP while still connected requests fullscreen again.
        LaunchedEffect(connectionState, isPipMode) {
            if (connectionState is DeviceConnectionState.Connected && !isPipMode) {
                windowController.requestFullscreen()
            }
        }

        val hrLabel = stringResource(Res.string.hr_text)
        // Pulse and capno labels are uppercased before display; the HR label is passed unchanged.
        val pulseLabel = stringResource(Res.string.pulse_text).uppercase()
        val capnoLabel = stringResource(Res.string.capno_text).uppercase()
        val measurementStartedMsg = stringResource(Res.string.measurement_started)
        val gainMsg = stringResource(Res.string.ppg_gain_calibrating)
        val chartPreviewLabel = stringResource(Res.string.chart_preview)
        val topBarState = LocalTopBarState.currentOrThrow
        
        // Runs on every recomposition of Content, not inside an effect, so the top bar properties
        // are reapplied each time this screen recomposes.
        topBarState.properties("", true)
        
        AppTheme(darkTheme = isDarkThemeEnabled) {
            // The PiP flag is animated as content so the whole layout cross-fades between the
            // compact top bar and the full grid instead of switching abruptly.
            AnimatedContent(
                targetState = isPipMode,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { isPipRes ->

                Column {
                    // Uses the lambda parameter rather than isPipMode so the outgoing content
                    // keeps rendering its own state during the fade.
                    if (isPipRes) {
                        InpulseTopBar(
                            showBackButton = false,
                            checkOfflineMode = false,
                            title = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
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
                        // Always receives pipMode = false here, because this branch only runs when
                        // isPipRes is false.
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
                                    // A null id becomes an empty string; the ifEmpty call leaves
                                    // the result unchanged, so this slot is always non-null,
                                    // possibly empty.
                                    MonitorScreenSpace.UltraUpper1 -> (patientInfoState.id ?: "").ifEmpty { "" }
                                    // The simulation label replaces the patient name; a missing
                                    // name yields an empty string. Sections other than these two
                                    // get null from the provider.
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

            // Each dialog has its own controller and a distinct key, so the four dialogs keep
            // separate state and can be opened independently.
            AppDialog(
                controller = drugInfusionDialogController,
                key = "drugInfusion",
                factory = { DrugInfusionContent(onExit = { close() }) }
            )
            AppDialog(
                controller = configurationDialogController,
                key = "config",
                factory = { ChartConfigurationContent(viewModel, onExit = { close() }) }
            )
            // This dialog receives its controller directly instead of an onExit callback, so it
            // closes itself through the controller.
            AppDialog(
                controller = monitorEventsDialogController,
                key = "monitorEvents",
                factory = { MonitorEventsDialog(monitorEventsDialogController) }
            )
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

}
