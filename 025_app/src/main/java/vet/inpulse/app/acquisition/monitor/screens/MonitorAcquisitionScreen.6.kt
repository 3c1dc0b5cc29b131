package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.views.MonitorAcquisitionView
import vet.inpulse.app.acquisition.monitor.views.components.AcquisitionPatientInfoDialogView
import vet.inpulse.app.acquisition.shared.views.FinishAndCloseAcquisitionDialog
import vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListScreen
import vet.inpulse.app.registration.screens.records.anesthetic.trans.events.MonitorEventsListScreen
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.shared.models.EcgGain

/**
 * Screen showing live monitor charts and vital-sign boxes for one acquisition record; recordRef
 * selects the record for the configuration, events, drug-infusion and capno-zeroing dialogs and
 * for finishing the acquisition.
 */
class MonitorAcquisitionScreen(private val recordRef: RecordRef) : Screen {

    /**
     * Stateless content: every value arrives as a State or plain value so the chart builders below
     * can recompute only when a keyed input changes.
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
        val acquisitionColors = acquisitionColorsStyle.current
        val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
        val ecgLabelColor = MaterialTheme.colorScheme.onSurface

        // In dark mode the grid brightness is inverted
        val gridMinor = remember(
            darkMode.value,
            chartConfig.value,
        ) {
            // derivedStateOf here is re-created whenever darkMode or chartConfig changes, because
            // both values are also remember keys.
            derivedStateOf {
                // Inverting keeps the configured contrast meaningful on a dark surface, e.g. a
                // minor contrast of 0.9 becomes a brightness of 0.1 in dark mode.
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
            derivedStateOf {
                // Same inversion as the minor grid, applied to the major divisions, e.g. 0.7
                // becomes 0.3 in dark mode.
                if (darkMode.value) {
                    1f - chartConfig.value.gridContrast.major
                } else {
                    chartConfig.value.gridContrast.major
                }
            }
        }

        // Grey of brightness gridMinor (hue and saturation zero); animating it fades the grid when
        // dark mode or the contrast setting changes instead of switching abruptly.
        val gridColor = animateColorAsState(
            HSV(
                h = 0f,
                s = 0f,
                v = gridMinor.value,
                alpha = 1f,
            ).toColor(),
        )

        // Major grid lines use the same grey scheme with gridMajor as brightness.
        val gridDivColor = animateColorAsState(
            HSV(
                h = 0f,
                s = 0f,
                v = gridMajor.value,
                alpha = 1f,
            ).toColor(),
        )

        // Read here, inside composition, because the chart builders run in derivedStateOf and
        // cannot call composable resource lookups themselves.
        val nibpLabel = stringResource(Res.string.nibp_text)

        // Keys list every input whose change must rebuild the summary charts; an input read by the
        // builder but left out of the keys (such as enabledChartTypes) only triggers a rebuild
        // through derivedStateOf tracking of its State.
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
            // The builder receives State objects, so reads of them inside derivedStateOf are
            // tracked and also invalidate the result.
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

        // Expanded ECG charts depend on theme colours taken from composition, so those colours are
        // remember keys alongside the chart settings.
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

        // The NIBP expanded chart uses nibpViewInfo rather than krafiksWaveformViewInfo, so it is
        // rebuilt when its own area is resized.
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

        // Keys omit chartsViewMode; a mode change reaches this chart only through the State read
        // inside derivedStateOf.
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

        val backgroundColor = MaterialTheme.colorScheme.surface

        // Combines all chart groups into one state for the renderer; any rebuilt group or a
        // surface colour change produces a new combined state.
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

        // Argument order is positional and must match MonitorAcquisitionView's parameter list
        // exactly.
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
                // Overlay drawn on top of the ECG charts for lead-off and lead, gain and speed
                // indicators.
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

        // Dialog visibility is owned by openPatientInfoDialog; closing only resets that flag.
        if (openPatientInfoDialog.value) {
            // Inside this block, name, weight, age and ownerName refer to the patient;
            // this.species and this.breed are qualified to avoid the species and breed parameters
            // of the enclosing function.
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

        // The configuration screen is given the current species so its options match the patient;
        // a new instance is created on each recomposition.
        ScreenDialogWithController(
            controller = configurationDialogController,
            screen = MonitorAcquisitionConfigurationScreen(
                recordRef, species.value
            ), modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp)
        )

        // Events and drug infusions are keyed by recordId only, unlike configuration and capno
        // zeroing which receive the whole recordRef.
        ScreenDialogWithController(
            controller = monitorEventsDialogController,
            screen = MonitorEventsListScreen(
                recordRef.recordId
            ),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        ScreenDialogWithController(
            controller = drugInfusionDialogController,
            screen = MonitorDrugInfusionsListScreen(
                recordRef.recordId
            ),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .heightIn(max = 700.dp),
        )

        // Finishing happens only after explicit confirmation; dismissing just hides the dialog and
        // leaves acquisition running.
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

        // Capno zeroing uses a fixed 320 dp height, unlike the other dialogs which are capped at
        // 700 dp.
        ScreenDialogWithController(
            controller = capnoCalibrationDialogController,
            screen = CapnoZeroingScreen(recordRef),
            modifier = Modifier
                .padding(vertical = 16.dp)
                .height(320.dp),
        )
    }
}
