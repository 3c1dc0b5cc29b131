/*
 * Builds the live monitor screen from a large set of observed states and routes user actions back
 * to the view model, dialog controllers and window manager. Each call to invoke derives grid
 * colours from the dark-mode flag and chart settings. It then builds four chart lists, one per
 * charts view mode, and only the list whose mode matches the current mode can be non-empty. Those
 * lists are concatenated into a single WaveformViewState, which is handed to the NIBP box view.
 * That view reports its size back through a mutable state, and that size feeds the NIBP-expanded
 * chart. The rest of the body renders the main monitor view and then the patient-info,
 * configuration, events, drug-infusion, close-confirmation and capnography-zeroing dialogs, each
 * gated by a flag or a dialog controller.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.utils.createMonitorSummaryCharts
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorPatientInfoState
import vet.inpulse.app.acquisition.monitor.views.MonitorAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.OnlineEcgChartData
import vet.inpulse.app.shared.krafiks.createExpandedPpgChart
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

internal class MonitorAcquisitionScreenContent3(
    private val hrText: String,
    private val pulseText: String,
    private val capnoText: String,
    private val isInPiPMode: Boolean,
    private val viewModel: MonitorAcquisitionViewModel,
    private val configurationDialogController: DialogController,
    private val monitorEventsDialogController: DialogController,
    private val drugInfusionDialogController: DialogController,
    private val capnoCalibrationDialogController: DialogController,
    private val openPatientInfoDialogDelegate: MutableState<Boolean>,
    private val recordingStateDelegate: State<RecordingState>,
    private val screen: MonitorAcquisitionScreen,
    private val windowManager: WindowManager,
    private val chartPreviewText: String,
    private val snackBarHostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val ppgGainCalibrating: String,
    private val nibpBoxStateDelegate: State<NibpBoxState>,
    private val measurementStarted: String,
    private val windowController: WindowController?,
    private val acquisitionService: AcquisitionService,
    private val darkModeDelegate: State<Boolean>,
    private val chartConfigDelegate: State<ChartSettingsData>,
    private val chartsViewModeDelegate: State<MonitorChartsViewMode>,
    private val krafiksWaveformViewInfoDelegate: State<SizeAndDensity?>,
    private val chartPrioritiesDelegate: State<List<MonitorAcquisitionChartType>>,
    private val summaryEcgGainDelegate: State<EcgGain>,
    private val ppgChartLimitsDelegate: State<Pair<Float, Float>>,
    private val ecgChartDataDelegate: State<Map<EcgLead, OnlineEcgChartData>>,
    private val hrvChartDataDelegate: State<WaveformData.Dynamic>,
    private val hrvSourceDelegate: State<HrvSource>,
    private val currentNibpChartModeDelegate: State<NibpChartMode>,
    private val onlineNibpChartDataDelegate: State<WaveformData.Dynamic?>,
    private val isPerformingNibpProcedureDelegate: State<Boolean>,
    private val capnoMaxAxisDelegate: State<Float>,
    private val visibleChartsCountDelegate: State<Int>,
    private val enabledChartTypesDelegate: State<Set<MonitorAcquisitionChartType>>,
    private val selectedEcgChartDataDelegate: State<List<OnlineEcgChartData>>,
    private val expandedEcgGainDelegate: State<EcgGain>,
    private val nibpViewInfoDelegate: MutableState<SizeAndDensity?>,
    private val ecgBoxStateDelegate: State<EcgBoxState>,
    private val ppgBoxStateDelegate: State<PpgBoxState>,
    private val totalTimeDelegate: State<String>,
    private val temperatureBoxStateDelegate: State<TemperatureBoxState>,
    private val capnoBoxStateDelegate: State<CapnoBoxState>,
    private val emitApneaAlertDelegate: State<Boolean>,
    private val alertStateDelegate: State<AcquisitionAlertState>,
    private val isAlertSnoozedDelegate: State<Boolean>,
    private val batteryDelegate: State<BatteryInfoModel>,
    private val connectionStateDelegate: State<DeviceConnectionState>,
    private val isPlayingDelegate: State<Boolean>,
    private val isSoundOnDelegate: State<Boolean>,
    private val canRecordDelegate: State<Boolean>,
    private val speciesDelegate: State<KnownSpecies?>,
    private val patientInfoStateDelegate: State<MonitorPatientInfoState>,
    private val breedDelegate: State<PatientBreed?>,
    private val isCapnoVisibleDelegate: State<Boolean>,
    private val debugDataDelegate: State<AcquisitionDebugData>,
    private val showFpsDelegate: State<Boolean>,
    private val nibpMeasurementsDelegate: State<Map<Uuid, NibpMeasurementChartData>>,
    private val nibpSystolicResultDelegate: State<BloodPressureResult>,
    private val nibpMeanResultDelegate: State<BloodPressureResult>,
    private val nibpDiastolicResultDelegate: State<BloodPressureResult>,
    private val selectedNibpMeasurementIdDelegate: State<Uuid?>,
    private val ecgLeadOffDelegate: State<EcgLeadOff?>,
    private val ecgDataTypeDelegate: State<EcgDataType>,
    private val visibleEcgLeadsDelegate: State<Set<EcgLead>>,
    private val expandedEcgSpeedDelegate: State<EcgSpeed>,
    private val showCloseConfirmationDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {

    // Reads the theme composition locals first because their results are used as remember keys and
    // chart colours further down.
    @Composable
    override fun invoke() {
        val acquisitionColors = acquisitionColorsStyle.current
        val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
        val ecgLabelColor = MaterialTheme.colorScheme.onSurface
        // In dark mode the minor grid contrast is inverted into an HSV brightness. For example, a
        // contrast of 0.2 gives 0.8, so the lines are light on a dark background; in light mode
        // the same setting gives 0.2. The remember keys rebuild the derived state whenever dark
        // mode or the chart settings change.
        val gridMinorValue by remember(darkModeDelegate.value, chartConfigDelegate.value) {
            derivedStateOf {
                if (darkModeDelegate.value) {
                    1f - chartConfigDelegate.value.gridContrast.minor
                } else {
                    chartConfigDelegate.value.gridContrast.minor
                }
            }
        }
        // Same inversion as the minor value, applied to the major grid contrast. With dark mode
        // on, a major contrast of 0.35 becomes brightness 0.65.
        val gridMajorValue by remember(darkModeDelegate.value, chartConfigDelegate.value) {
            derivedStateOf {
                if (darkModeDelegate.value) {
                    1f - chartConfigDelegate.value.gridContrast.major
                } else {
                    chartConfigDelegate.value.gridContrast.major
                }
            }
        }
        // Hue 0 and saturation 0 make a pure grey whose brightness equals the derived value, and
        // alpha is 1. animateColorAsState fades between greys when the setting or theme changes
        // instead of switching instantly.
        val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
        val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())
        // Resolved here because stringResource is composable and cannot be called inside the
        // derivedStateOf lambdas that need the text.
        val nibpText = stringResource(Res.string.nibp_text)
        // The summary chart list is rebuilt whenever any key below changes.
        // enabledChartTypesDelegate is not a key, but its value is read inside derivedStateOf, so
        // a change to it still triggers a recalculation through snapshot tracking.
        val summaryCharts by remember(
            chartsViewModeDelegate.value,
            krafiksWaveformViewInfoDelegate.value,
            chartPrioritiesDelegate.value,
            chartConfigDelegate.value,
            summaryEcgGainDelegate.value,
            ppgChartLimitsDelegate.value,
            ecgChartDataDelegate.value,
            acquisitionColors,
            hrvChartDataDelegate.value,
            hrvSourceDelegate.value,
            gridColor,
            currentNibpChartModeDelegate.value,
            onlineNibpChartDataDelegate.value,
            nibpText,
            isPerformingNibpProcedureDelegate.value,
            capnoMaxAxisDelegate.value,
            gridDivColor,
            hrText,
            pulseText,
            capnoText,
            visibleChartsCountDelegate.value,
            isInPiPMode,
        ) {
            derivedStateOf {
                // Show Summary charts when Summary mode is active and the view size is known.
                if (chartsViewModeDelegate.value == MonitorChartsViewMode.SUMMARY) {
                    // A missing size or a zero width or height yields no charts. For example, a
                    // reported 0×600 view produces an empty list until real dimensions arrive.
                    val size = krafiksWaveformViewInfoDelegate.value?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
                        ?: return@derivedStateOf emptyList()
                    // Keeps the priority order but drops types that are not enabled. Priorities
                    // [A, B, C] with enabled {A, C} become [A, C].
                    val visibleChartPriorities =
                        chartPrioritiesDelegate.value.filter { it in enabledChartTypesDelegate.value }
                    // The NIBP summary chart is supplied as a factory lambda that ignores its
                    // argument and builds the selected-measurement chart with a no-op Uuid
                    // callback. The final argument is the inverse of the PiP flag.
                    createMonitorSummaryCharts(
                        size,
                        visibleChartPriorities,
                        chartConfigDelegate.value,
                        summaryEcgGainDelegate.value.gainValue,
                        viewModel.summaryEcgChartVerticalMillimeters,
                        ppgChartLimitsDelegate.value,
                        viewModel.ppgChartData.ir,
                        ecgChartDataDelegate.value,
                        acquisitionColors,
                        hrvChartDataDelegate.value,
                        hrvSourceDelegate.value,
                        gridColor,
                        { _ ->
                            createNibpSelectedChartView(
                                Modifier.fillMaxSize(),
                                currentNibpChartModeDelegate.value,
                                chartConfigDelegate.value,
                                onlineNibpChartDataDelegate.value,
                                isPerformingNibpProcedureDelegate.value,
                                nibpText,
                                acquisitionColors.nibp,
                                false,
                                isInPiPMode,
                                viewModel::onSelectedNibpMeasurementChange,
                                { _: Uuid -> },
                                viewModel::onNibpSelectedChartPrimary,
                                viewModel::onNibpSelectedChartSecondary,
                            )
                        },
                        viewModel.capnoChartData,
                        capnoMaxAxisDelegate.value,
                        gridDivColor,
                        hrText,
                        pulseText,
                        capnoText,
                        visibleChartsCountDelegate.value,
                        !isInPiPMode,
                    )
                } else {
                    // Returning an empty list in other modes lets the concatenation below add
                    // nothing for this group.
                    emptyList()
                }
            }
        }
        // The expanded multi-lead ECG charts use the shared waveform view size and the selected
        // leads' data. The expanded gain is wrapped in StandardEcgGain before it is passed on.
        val ecgExpandedCharts by remember(
            chartsViewModeDelegate.value,
            krafiksWaveformViewInfoDelegate.value,
            chartConfigDelegate.value,
            selectedEcgChartDataDelegate.value,
            ecgLabelColor,
            expandedEcgGainDelegate.value,
            ecgSignalColor,
            isInPiPMode,
        ) {
            derivedStateOf {
                // Show online multi-lead ECG charts in ECG-expanded mode when the view size is known.
                if (chartsViewModeDelegate.value == MonitorChartsViewMode.ECG_EXPANDED) {
                    val size = krafiksWaveformViewInfoDelegate.value?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
                        ?: return@derivedStateOf emptyList()
                    // Line thickness comes from chartThickness in the chart settings. The vertical
                    // millimetre scale is read from the view model rather than from a keyed state.
                    createOnlineMultiLeadEcgCharts(
                        size,
                        selectedEcgChartDataDelegate.value,
                        ecgLabelColor,
                        viewModel.ecgChartVerticalMillimeters,
                        StandardEcgGain(expandedEcgGainDelegate.value),
                        isInPiPMode,
                        chartConfigDelegate.value.chartThickness.value,
                        ecgSignalColor
                    )
                } else {
                    emptyList()
                }
            }
        }
        // Unlike the other groups, this one is sized by nibpViewInfoDelegate, which only
        // NibpBoxChartView writes through onViewInfoChange. Until that view reports a non-zero
        // size, NIBP-expanded mode shows no chart. Once it does, the state write recomposes this
        // content and the chart appears.
        val nibpExpandedChart by remember(
            chartsViewModeDelegate.value,
            nibpViewInfoDelegate.value,
            chartConfigDelegate.value,
            currentNibpChartModeDelegate.value,
            onlineNibpChartDataDelegate.value,
            acquisitionColors,
            nibpText,
            isPerformingNibpProcedureDelegate.value,
            isInPiPMode,
        ) {
            derivedStateOf {
                // Show selected-measurement NIBP chart when the dedicated NIBP-expanded mode is active.
                if (chartsViewModeDelegate.value == MonitorChartsViewMode.NIBP_EXPANDED) {
                    val size = nibpViewInfoDelegate.value?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
                        ?: return@derivedStateOf emptyList()
                    // Uses the same chart factory as the summary NIBP lambda, with the same fixed
                    // false flag and no-op Uuid callback.
                    val autoNibpChart = createNibpSelectedChartView(
                        Modifier.fillMaxSize(),
                        currentNibpChartModeDelegate.value,
                        chartConfigDelegate.value,
                        onlineNibpChartDataDelegate.value,
                        isPerformingNibpProcedureDelegate.value,
                        nibpText,
                        acquisitionColors.nibp,
                        false,
                        isInPiPMode,
                        viewModel::onSelectedNibpMeasurementChange,
                        { _: Uuid -> },
                        viewModel::onNibpSelectedChartPrimary,
                        viewModel::onNibpSelectedChartSecondary,
                    )
                    // Lays out the single chart against the reported NIBP view size, using index 0
                    // and 1 as the final argument, before wrapping it in a one-element list.
                    autoNibpChart.configurePositionAndSizeAccordingToIndex(0, size, 1)
                    listOf(autoNibpChart)
                } else {
                    emptyList()
                }
            }
        }
        // The view mode is not a remember key here, but it is read inside derivedStateOf, so
        // switching modes still recalculates this list.
        val ppgExpandedChart by remember(
            krafiksWaveformViewInfoDelegate.value,
            ppgChartLimitsDelegate.value,
            acquisitionColors,
            chartConfigDelegate.value,
        ) {
            derivedStateOf {
                if (chartsViewModeDelegate.value != MonitorChartsViewMode.PPG_EXPANDED) {
                    return@derivedStateOf emptyList()
                }
                // Same size guard as the other groups: a null size or a zero dimension leaves the
                // list empty.
                val size = krafiksWaveformViewInfoDelegate.value?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
                    ?: return@derivedStateOf emptyList()
                createExpandedPpgChart(
                    size,
                    viewModel.ppgChartData,
                    ppgChartLimitsDelegate.value,
                    acquisitionColors,
                    chartConfigDelegate.value,
                )
            }
        }
        // Converted to a Float4 below so the waveform view clears its background with the current
        // surface colour.
        val backgroundColor = MaterialTheme.colorScheme.surface
        val krafiksWaveformViewState by remember(
            summaryCharts,
            ecgExpandedCharts,
            nibpExpandedChart,
            ppgExpandedChart,
            backgroundColor,
        ) {
            derivedStateOf {
                // The four groups are gated on four different modes, so at most one of them is
                // non-empty. allCharts therefore holds only the current mode's charts, or nothing
                // when the size is unknown.
                val allCharts = summaryCharts + ecgExpandedCharts + nibpExpandedChart + ppgExpandedChart
                WaveformViewState(allCharts, backgroundColor.toFloat4())
            }
        }
        // Each .value read in this argument list subscribes this content to that state, so the
        // main monitor view is refreshed when any of the readings change.
        MonitorAcquisitionView(
            Modifier.fillMaxSize(),
            ecgBoxStateDelegate.value,
            ppgBoxStateDelegate.value,
            nibpBoxStateDelegate.value,
            totalTimeDelegate.value,
            temperatureBoxStateDelegate.value,
            capnoBoxStateDelegate.value,
            emitApneaAlertDelegate.value,
            alertStateDelegate.value,
            isAlertSnoozedDelegate.value,
            recordingStateDelegate.value,
            isPlayingDelegate.value,
            isSoundOnDelegate.value,
            batteryDelegate.value,
            connectionStateDelegate.value,
            canRecordDelegate.value,
            speciesDelegate.value,
            patientInfoStateDelegate.value.patient.species?.name,
            patientInfoStateDelegate.value.patient.name,
            breedDelegate.value?.name,
            isCapnoVisibleDelegate.value,
            debugDataDelegate.value,
            isInPiPMode,
            { openPatientInfoDialogDelegate.value = true },
            {
                // Receives the combined waveform state built above. Through onViewInfoChange it
                // reports its own size into nibpViewInfoDelegate, which closes the loop with the
                // NIBP-expanded chart.
                NibpBoxChartView(
                    chartMode = chartsViewModeDelegate.value,
                    viewModel = viewModel,
                    krafiksState = krafiksWaveformViewState,
                    showFpsDebug = showFpsDelegate.value,
                    isPerformingMeasure = isPerformingNibpProcedureDelegate.value,
                    nibpBoxState = nibpBoxStateDelegate.value,
                    onViewInfoChange = { nibpViewInfoDelegate.value = it },
                    measurements = nibpMeasurementsDelegate.value,
                    systolicResult = nibpSystolicResultDelegate.value,
                    meanResult = nibpMeanResultDelegate.value,
                    diastolicResult = nibpDiastolicResultDelegate.value,
                    selectedMeasurementId = selectedNibpMeasurementIdDelegate.value,
                )
            },
            {
                // Passes the expanded ECG gain and speed together with the lead-off status, data
                // type and visible leads.
                EcgBoxChartView(
                    viewModel = viewModel,
                    chartMode = chartsViewModeDelegate.value,
                    ecgLeadOff = ecgLeadOffDelegate.value,
                    ecgDataType = ecgDataTypeDelegate.value,
                    visibleLeads = visibleEcgLeadsDelegate.value,
                    ecgGain = expandedEcgGainDelegate.value,
                    ecgSpeed = expandedEcgSpeedDelegate.value,
                )
            },
            {
                // Only RECORDING_FORWARD counts as recording for this toggle. Any other recording
                // state starts recording.
                if (recordingStateDelegate.value == RecordingState.RECORDING_FORWARD) {
                    viewModel.stopRecording()
                } else {
                    viewModel.startRecording()
                }
            },
            { screen.openAnestheticReportChartPreview(windowManager, chartPreviewText) },
            { viewModel.isPlaying.update { !it } },
            { viewModel.isPulseBeepSoundActive.update { !it } },
            viewModel::snoozeAlert,
            { showCloseConfirmationDelegate.value = true },
            configurationDialogController::show,
            drugInfusionDialogController::show,
            monitorEventsDialogController::show,
            {
                // Starts the PPG gain calibration first and then shows the calibrating message.
                viewModel.calibratePpgGain()
                showSnackBarMessage(snackBarHostState, scope, ppgGainCalibrating)
            },
            capnoCalibrationDialogController::show,
            {
                // An IDLE measurement state requests a new NIBP procedure, and any other state
                // cancels the one in progress. The same snackbar text is shown after either
                // branch.
                if (nibpBoxStateDelegate.value.measurementState == NibpState.IDLE) {
                    viewModel.requestNibpProcedure()
                } else {
                    viewModel.cancelNibpProcedure()
                }
                showSnackBarMessage(snackBarHostState, scope, measurementStarted)
            },
            viewModel::onToggleConfigShown,
            viewModel::setChartsViewMode,
            { windowController?.setPipMode(true) },
        )

        // Opened by the patient-info callback passed to the monitor view. Dismissing the dialog
        // resets the same flag, so it closes on the next recomposition.
        if (openPatientInfoDialogDelegate.value) {
            AcquisitionPatientInfoDialogView(
                weight = patientInfoStateDelegate.value.patient.weight,
                age = patientInfoStateDelegate.value.patient.age,
                name = patientInfoStateDelegate.value.patient.name,
                owner = patientInfoStateDelegate.value.patient.ownerName,
                establishment = patientInfoStateDelegate.value.establishmentName,
                date = patientInfoStateDelegate.value.examDateTime,
                veterinarian = patientInfoStateDelegate.value.responsibleVetName,
                species = patientInfoStateDelegate.value.patient.species,
                breed = patientInfoStateDelegate.value.patient.breed,
                surgeon = patientInfoStateDelegate.value.surgeonName,
                auxiliary1 = patientInfoStateDelegate.value.auxiliary1Name,
                auxiliary2 = patientInfoStateDelegate.value.auxiliary2Name,
                onDismissRequest = { openPatientInfoDialogDelegate.value = false },
            )
        }

        // Driven by the same controller whose show reference is passed to the monitor view, which
        // links the configuration button to this dialog. The screen is built with the current
        // species and the record reference.
        ScreenDialogWithController(
            dialogController = configurationDialogController,
            screen = MonitorAcquisitionConfigurationScreen(
                recordRef = screen.recordRef,
                species = speciesDelegate.value,
            ),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp)
        )

        // The events list is keyed by the record id, and its dialog is capped at 700 dp tall with
        // 16 dp vertical padding.
        ScreenDialogWithController(
            dialogController = monitorEventsDialogController,
            screen = MonitorEventsListScreen(screen.recordRef.recordId),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp)
        )

        // Uses the same size limits as the events dialog and is opened through the drug-infusion
        // controller's show reference.
        ScreenDialogWithController(
            dialogController = drugInfusionDialogController,
            screen = MonitorDrugInfusionsListScreen(screen.recordRef.recordId),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp)
        )

        // Raised by the close callback. On confirmation, the root window is brought to front if
        // one exists, then the acquisition for this record is finished, and finally this window is
        // closed when a controller is present.
        if (showCloseConfirmationDelegate.value) {
            FinishAndCloseAcquisitionDialog(
                onDismissRequest = { showCloseConfirmationDelegate.value = false },
                onConfirmation = {
                    val rootScreen = windowManager.windows.value.firstOrNull { it.screen is RootScreen }
                    rootScreen?.let { windowManager.bringToFront(it.id) }
                    acquisitionService.finishAcquisition(screen.recordRef)
                    windowController?.close()
                },
            )
        }

        // Unlike the other screen dialogs, the capnography zeroing dialog has a fixed 320 dp
        // height instead of a 700 dp maximum.
        ScreenDialogWithController(
            dialogController = capnoCalibrationDialogController,
            screen = CapnoZeroingScreen(screen.recordRef),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .height(320.dp)
        )
    }
}
