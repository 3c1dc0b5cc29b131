/*
 * Renders the live monitor acquisition view from state passed in by the caller and overlays the
 * dialogs that belong to it. It first turns the chart settings and dark-mode flag into two
 * animated grid colors. It then builds four chart sets as derived state: summary, expanded ECG,
 * NIBP and PPG. These are merged into one krafiks state together with the surface color, and that
 * state is passed, along with every other value, to MonitorScreenContent inside a ScreenScaffold.
 * Two MutableState flags are shared between the content callbacks and the dialogs:
 * openPatientInfoDialog and showCloseConfirmation. Callbacks set each flag to true, and the
 * matching dialog's dismiss sets it back to false.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.shared.models.EcgGain

/**
 * Voyager screen for one acquisition, identified by recordRef. The same recordRef is handed to the
 * content and to the configuration and capno dialogs, and its recordId goes to the events and
 * drug-infusion dialogs. The private Content takes every piece of state already hoisted, so it
 * computes only presentation values and does not collect data itself.
 */
@Suppress("TooManyFunctions")
class MonitorAcquisitionScreen(
    private val recordRef: RecordRef,
) : Screen {

    // ════════════════════════════════════════════════════════════════════════════════════════
    // Main Content
    // ════════════════════════════════════════════════════════════════════════════════════════

    @Composable
    private fun Content(
        hrText: String,
        pulseText: String,
        capnoText: String,
        isInPiPMode: Boolean,
        openPatientInfoDialog: MutableState<Boolean>,
        configurationDialogController: DialogController,
        monitorEventsDialogController: DialogController,
        drugInfusionDialogController: DialogController,
        windowManager: WindowManager,
        acquisitionService: AcquisitionService,
        windowController: WindowController?,
        capnoCalibrationDialogController: DialogController,
        darkMode: State<Boolean>,
        chartConfig: State<ChartSettingsData>,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        chartPriorities: State<List<ContinuousChartType>>,
        summaryEcgGain: State<EcgGain>,
        ppgChartLimits: State<Pair<Float, Float>?>,
        ecgChartData: State<Map<EcgLead, WaveformData>>,
        hrvChartData: State<WaveformData.Dynamic?>,
        hrvSource: State<HrvSource>,
        currentNibpChartMode: State<NibpChartMode>,
        onlineNibpChartData: State<WaveformData.Dynamic?>,
        isPerformingNibpProcedure: State<Boolean>,
        capnoMaxAxis: State<Float>,
        visibleChartsCount: State<Int>,
        viewModel: MonitorAcquisitionViewModel,
        enabledChartTypes: State<Set<ContinuousChartType>>,
        selectedEcgChartData: State<List<WaveformData>?>,
        expandedEcgGain: State<EcgGain>,
        nibpViewInfo: MutableState<SizeAndDensity?>,
        recordingState: State<RecordingState>,
        chartPreviewText: String,
        scope: CoroutineScope,
        ppgGainCalibrating: String,
        nibpBoxState: State<SimpleMonitorDataBoxState?>,
        measurementStarted: String,
        ecgBoxState: State<SimpleMonitorDataBoxState?>,
        ppgBoxState: State<MultiParametersMonitorDataBoxState?>,
        totalTime: State<Long>,
        temperatureBoxState: State<SimpleMonitorDataBoxState?>,
        capnoBoxState: State<SimpleMonitorDataBoxState?>,
        emitApneaAlert: State<Long>,
        alertState: State<MonitorAlertState?>,
        battery: State<MonitorBattery?>,
        connectionState: State<MonitorConnectionState>,
        isPlaying: State<Boolean>,
        isSoundOn: State<Boolean>,
        canRecord: State<Boolean>,
        species: State<PatientSpecies?>,
        patientInfoState: State<MonitorRecordPatientState>,
        breed: State<PatientBreed?>,
        isCapnoVisible: State<Boolean>,
        debugData: State<MonitorDebugData?>,
        showFps: State<Boolean>,
        nibpMeasurements: State<List<NibpInfo>>,
        nibpSystolicResult: State<Float?>,
        nibpMeanResult: State<Float?>,
        nibpDiastolicResult: State<Float?>,
        selectedNibpMeasurementId: State<String?>,
        ecgLeadOff: State<Boolean>,
        ecgDataType: State<EcgDataType>,
        visibleEcgLeads: State<Set<EcgLead>>,
        expandedEcgSpeed: State<EcgSpeed>,
        showCloseConfirmation: MutableState<Boolean>,
    ) {
        // These come from composition locals, so they are plain values captured below, not State.
        // The derived chart blocks only see a change in them because they are listed as remember
        // keys.
        val acquisitionColors = acquisitionColorsStyle.current
        val ecgAnalysisColors = ecgAnalysisColorsStyle.current
        val ecgSignalColor = ecgAnalysisColors.ecgSignal
        val ecgLabelColor = MaterialTheme.colorScheme.onSurface

        // In dark mode the configured contrast is inverted, so the grid stays visible against the
        // surface. For example, a minor contrast of 0.2 gives 0.2 in light mode and 1 - 0.2 = 0.8
        // in dark mode.
        val gridMinorAlpha by remember(darkMode.value, chartConfig.value) {
            derivedStateOf {
                if (darkMode.value) 1f - chartConfig.value.gridContrast.minor
                else chartConfig.value.gridContrast.minor
            }
        }
        // Same inversion as the minor value, applied to the major grid contrast. A major contrast
        // of 0.35 becomes 0.65 in dark mode.
        val gridMajorAlpha by remember(darkMode.value, chartConfig.value) {
            derivedStateOf {
                if (darkMode.value) 1f - chartConfig.value.gridContrast.major
                else chartConfig.value.gridContrast.major
            }
        }

        // The contrast value is used as the brightness of a gray, because hue and saturation are 0
        // and opacity stays at 1. A value of 0.8 therefore gives a light gray. animateColorAsState
        // fades between grays when the mode or contrast setting changes, rather than jumping.
        val gridColor by animateColorAsState(
            targetValue = HSV(
                h = 0f,
                s = 0f,
                v = gridMinorAlpha,
                alpha = 1f,
            ).toColor(),
        )

        // Major grid-division color, built the same way as gridColor but from gridMajorAlpha. It
        // is passed only to the summary charts.
        val gridDivColor by animateColorAsState(
            targetValue = HSV(
                h = 0f,
                s = 0f,
                v = gridMajorAlpha,
                alpha = 1f,
            ).toColor(),
        )

        // The label is resolved here, inside composition, because stringResource is composable. It
        // is then captured as a plain string by the chart builders.
        val nibpLabel = stringResource(Res.string.nibp_text)

        // Two mechanisms keep the summary charts current. State values read inside derivedStateOf,
        // such as enabledChartTypes, are tracked automatically and recompute the charts when they
        // change. Plain captured values, such as gridColor, the texts and isInPiPMode, only
        // trigger a rebuild through the remember keys, because a key change creates a new derived
        // state.
        val summaryChartsFlow = remember(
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
            gridColor,
            currentNibpChartMode.value,
            onlineNibpChartData.value,
            nibpLabel,
            isPerformingNibpProcedure.value,
            capnoMaxAxis.value,
            gridDivColor,
            hrText,
            pulseText,
            capnoText,
            visibleChartsCount.value,
            isInPiPMode,
        ) {
            // Summary charts are built from acquisitionColors as the receiver. capnoText is passed
            // as spo2Text.
            derivedStateOf {
                acquisitionColors.buildSummaryCharts(
                    isInPiPMode = isInPiPMode,
                    ecgChartData = ecgChartData.value,
                    chartPriorities = chartPriorities.value,
                    enabledChartTypes = enabledChartTypes.value,
                    krafiksWaveformViewInfo = krafiksWaveformViewInfo.value,
                    chartsViewMode = chartsViewMode.value,
                    gridColor = gridColor,
                    chartConfig = chartConfig.value,
                    summaryEcgGain = summaryEcgGain.value,
                    ppgChartLimits = ppgChartLimits.value,
                    hrvChartData = hrvChartData.value,
                    hrvSource = hrvSource.value,
                    capnoMaxAxis = capnoMaxAxis.value,
                    gridDivColor = gridDivColor,
                    currentNibpChartMode = currentNibpChartMode.value,
                    onlineNibpChartData = onlineNibpChartData.value,
                    isPerformingNibpProcedure = isPerformingNibpProcedure.value,
                    nibpLabel = nibpLabel,
                    hrText = hrText,
                    pulseText = pulseText,
                    spo2Text = capnoText,
                    visibleChartsCount = visibleChartsCount.value,
                    viewModel = viewModel,
                )
            }
        }

        // The expanded ECG keys include the two color values: ecgLabelColor from the theme and
        // ecgSignalColor from the ECG analysis style. A change to either recreates the derived
        // state.
        val ecgExpandedChartsFlow = remember(
            chartsViewMode.value,
            krafiksWaveformViewInfo.value,
            chartConfig.value,
            selectedEcgChartData.value,
            ecgLabelColor,
            expandedEcgGain.value,
            ecgSignalColor,
            isInPiPMode,
        ) {
            // The label color acts as the receiver of buildEcgExpandedCharts, and the signal color
            // is passed as a separate argument. Only the selected leads' waveforms are drawn, from
            // selectedEcgChartData, using the expanded gain rather than the summary gain.
            derivedStateOf {
                ecgLabelColor.buildEcgExpandedCharts(
                    isInPiPMode = isInPiPMode,
                    ecgSignalColor = ecgSignalColor,
                    chartsViewMode = chartsViewMode.value,
                    krafiksWaveformViewInfo = krafiksWaveformViewInfo.value,
                    selectedEcgChartData = selectedEcgChartData.value,
                    expandedEcgGain = expandedEcgGain.value,
                    chartConfig = chartConfig.value,
                    viewModel = viewModel,
                )
            }
        }

        // The NIBP expanded chart is keyed on nibpViewInfo, a MutableState passed on to
        // MonitorScreenContent, rather than on krafiksWaveformViewInfo. The chart therefore
        // rebuilds when the value held in nibpViewInfo changes.
        val nibpExpandedChartFlow = remember(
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
            // Built with the same NIBP mode, online data and procedure flag as the NIBP part of
            // the summary charts, so both views show the same measurement state.
            derivedStateOf {
                acquisitionColors.buildNibpExpandedChart(
                    isInPiPMode = isInPiPMode,
                    chartsViewMode = chartsViewMode.value,
                    nibpViewInfo = nibpViewInfo.value,
                    currentNibpChartMode = currentNibpChartMode.value,
                    chartConfig = chartConfig.value,
                    onlineNibpChartData = onlineNibpChartData.value,
                    isPerformingNibpProcedure = isPerformingNibpProcedure.value,
                    nibpLabel = nibpLabel,
                    viewModel = viewModel,
                )
            }
        }

        // chartsViewMode is not a remember key here. It is still tracked, because it is read as a
        // State inside derivedStateOf below. Only the captured acquisitionColors relies on its key
        // to refresh.
        val ppgExpandedChartFlow = remember(
            krafiksWaveformViewInfo.value,
            ppgChartLimits.value,
            acquisitionColors,
            chartConfig.value,
        ) {
            // The PPG expanded chart uses the same view info and PPG limits as the summary charts.
            // It takes no PiP flag.
            derivedStateOf {
                acquisitionColors.buildPpgExpandedChart(
                    chartsViewMode = chartsViewMode.value,
                    krafiksWaveformViewInfo = krafiksWaveformViewInfo.value,
                    ppgChartLimits = ppgChartLimits.value,
                    chartConfig = chartConfig.value,
                    viewModel = viewModel,
                )
            }
        }

        // Read from the theme on each composition and passed both into the krafiks state and to
        // the screen content, so the chart canvas and the surrounding layout share one surface
        // color.
        val backgroundColor = MaterialTheme.colorScheme.surface

        // Each key is the current value of one of the four chart derived states above. A rebuild
        // of any chart set, or a theme color change, therefore produces a new combined state. The
        // four chart derived states must be created before this block, which reads them.
        val krafiksState = remember(
            summaryChartsFlow.value,
            ecgExpandedChartsFlow.value,
            nibpExpandedChartFlow.value,
            ppgExpandedChartFlow.value,
            backgroundColor,
        ) {
            // Combines the four chart sets and the background into the single krafiks state that
            // MonitorScreenContent draws.
            derivedStateOf {
                buildKrafiksState(
                    backgroundColor = backgroundColor,
                    summaryCharts = summaryChartsFlow.value,
                    ecgExpandedChart = ecgExpandedChartsFlow.value,
                    nibpExpandedChart = nibpExpandedChartFlow.value,
                    ppgExpandedChart = ppgExpandedChartFlow.value,
                )
            }
        }

        // Everything except the dialogs goes through MonitorScreenContent. Its two callbacks only
        // raise the flags that the dialog blocks below react to.
        ScreenScaffold(
            modifier = Modifier.fillMaxSize(),
        ) { padding ->
            MonitorScreenContent(
                viewModel = viewModel,
                configurationDialogController = configurationDialogController,
                monitorEventsDialogController = monitorEventsDialogController,
                drugInfusionDialogController = drugInfusionDialogController,
                capnoCalibrationDialogController = capnoCalibrationDialogController,
                backgroundColor = backgroundColor,
                isInPiPMode = isInPiPMode,
                recordingState = recordingState,
                recordRef = recordRef,
                windowManager = windowManager,
                chartPreviewText = chartPreviewText,
                scope = scope,
                ppgGainCalibrating = ppgGainCalibrating,
                nibpBoxState = nibpBoxState,
                measurementStartedText = measurementStarted,
                windowController = windowController,
                ecgBoxState = ecgBoxState,
                ppgBoxState = ppgBoxState,
                totalTime = totalTime,
                temperatureBoxState = temperatureBoxState,
                capnoBoxState = capnoBoxState,
                emitApneaAlert = emitApneaAlert,
                alertState = alertState,
                battery = battery,
                connectionState = connectionState,
                isPlaying = isPlaying,
                isSoundOn = isSoundOn,
                canRecord = canRecord,
                species = species,
                patientInfoState = patientInfoState,
                breed = breed,
                isCapnoVisible = isCapnoVisible,
                debugData = debugData,
                chartsViewMode = chartsViewMode,
                krafiksState = krafiksState,
                showFps = showFps,
                isPerformingNibpProcedure = isPerformingNibpProcedure,
                nibpViewInfo = nibpViewInfo,
                nibpMeasurements = nibpMeasurements,
                nibpSystolicResult = nibpSystolicResult,
                nibpMeanResult = nibpMeanResult,
                nibpDiastolicResult = nibpDiastolicResult,
                selectedNibpMeasurementId = selectedNibpMeasurementId,
                ecgLeadOff = ecgLeadOff,
                ecgDataType = ecgDataType,
                visibleEcgLeads = visibleEcgLeads,
                expandedEcgGain = expandedEcgGain,
                expandedEcgSpeed = expandedEcgSpeed,
                paddingValues = padding,
                onOpenPatientInfo = { openPatientInfoDialog.value = true },
                onCloseConfirmation = { showCloseConfirmation.value = true },
            )
        }

        // Shown while the flag is true. Every field is read from patientInfoState at the moment of
        // composition, so the dialog reflects the latest record data, and dismissing it clears the
        // flag.
        if (openPatientInfoDialog.value) {
            AcquisitionPatientInfoDialogView(
                patientWeight = patientInfoState.value.patient.weight,
                patientAge = patientInfoState.value.patient.age,
                patientName = patientInfoState.value.patient.name,
                patientOwnerName = patientInfoState.value.patient.ownerName,
                patientClinicName = patientInfoState.value.establishmentName,
                patientExamDateTime = patientInfoState.value.examDateTime,
                patientResponsibleVet = patientInfoState.value.responsibleVetName,
                patientSpecies = patientInfoState.value.patient.species,
                patientBreed = patientInfoState.value.patient.breed,
                patientSurgeon = patientInfoState.value.surgeonName,
                patientAuxiliar1 = patientInfoState.value.auxiliary1Name,
                patientAuxiliar2 = patientInfoState.value.auxiliary2Name,
                onDismiss = { openPatientInfoDialog.value = false },
            )
        }

        // Configuration dialog
        val configurationScreen = MonitorAcquisitionConfigurationScreen(
            recordRef = recordRef,
            species = species.value,
        )
        // The configuration screen is created again on each composition with the current species
        // value. Its dialog's visibility is driven by configurationDialogController, which the
        // content also receives.
        ScreenDialogWithController(
            dialogController = configurationDialogController,
            screen = configurationScreen,
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Monitor events dialog
        val monitorEventsScreen = MonitorEventsListScreen(recordRef.recordId)
        // The events list is scoped by recordRef.recordId only. It uses the same padding and 700
        // dp height cap as the configuration dialog.
        ScreenDialogWithController(
            dialogController = monitorEventsDialogController,
            screen = monitorEventsScreen,
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Drug infusions dialog
        val drugInfusionsScreen = MonitorDrugInfusionsListScreen(recordRef.recordId)
        // The drug-infusion list is also scoped by recordId and opened through its own controller,
        // with the same size limits as the other list dialogs.
        ScreenDialogWithController(
            dialogController = drugInfusionDialogController,
            screen = drugInfusionsScreen,
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Raised by onCloseConfirmation from the content.
        if (showCloseConfirmation.value) {
            // On confirm, the window whose screen is a RootScreen is brought to the front if there
            // is one; if none exists, that step is skipped. Next, finishAcquisition is called for
            // this record, and last this window is closed through windowController. The window is
            // closed only when a controller was passed in; with null, the acquisition is still
            // finished but the window stays open.
            FinishAndCloseAcquisitionDialog(
                onDismiss = { showCloseConfirmation.value = false },
                onConfirm = {
                    // Show the main window
                    windowManager.windows.value
                        .firstOrNull { it.screen is RootScreen }
                        ?.let { windowManager.bringToFront(it.id) }

                    acquisitionService.finishAcquisition(recordRef)
                    windowController?.close()
                },
            )
        }

        // Capno calibration dialog
        val capnoDialogScreen = CapnoZeroingScreen(recordRef)
        // The capno zeroing dialog gets a fixed 320 dp height instead of the 700 dp cap used by
        // the list dialogs. It is opened through capnoCalibrationDialogController, which is also
        // passed to the content.
        ScreenDialogWithController(
            dialogController = capnoCalibrationDialogController,
            screen = capnoDialogScreen,
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp)
                .height(320.dp),
        )
    }
}
