/*
 * Builds the monitor screen's main content by turning many observed states, dialog controllers and
 * view-model actions into the arguments of a single MonitorAcquisitionView call. Most observed
 * values come in as Compose State holders and go through a contentLambdaNN helper before being
 * passed on. User actions map either straight to view-model or dialog-controller method references
 * or to remembered lambdas that delegate to helper functions. The waveform and lead areas are
 * drawn by nested helpers that get their own subsets of the same states. Snackbar feedback for
 * calibration and NIBP requests uses the snackbar host state read here and the caller's coroutine
 * scope.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.CapnoBoxState
import vet.inpulse.app.acquisition.monitor.data.EcgBoxState
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.TemperatureBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.monitor.views.MonitorAcquisitionView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.utils.localSnackbarHostState
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed

/**
 * Voyager Screen whose content lambda takes all view state as explicit parameters, so the view
 * model is reached only through these arguments and the method references taken from it.
 */
class MonitorAcquisitionScreen : Screen {

    /**
     * Scaffold content: wires the view model, dialogs and box states into the monitor view.
     */
    @Composable
    private fun contentLambda64_16(
        viewModel: MonitorAcquisitionViewModel,
        configurationDialogController: DialogController,
        monitorEventsDialogController: DialogController,
        drugInfusionDialogController: DialogController,
        capnoCalibrationDialogController: DialogController,
        backgroundColor: Color,
        isInPiPMode: Boolean,
        openPatientInfoDialog: MutableState<Boolean>,
        recordingState: State<RecordingState>,
        windowManager: WindowManager,
        chartPreviewText: String,
        scope: CoroutineScope,
        ppgGainCalibrating: String,
        nibpBoxState: State<NibpBoxState>,
        measurementStarted: String,
        windowController: WindowController?,
        ecgBoxState: State<EcgBoxState>,
        ppgBoxState: State<PpgBoxState>,
        totalTime: State<String>,
        temperatureBoxState: State<TemperatureBoxState>,
        capnoBoxState: State<CapnoBoxState>,
        emitApneaAlert: State<Boolean>,
        alertState: State<AcquisitionAlertState>,
        battery: State<BatteryInfoModel>,
        connectionState: State<DeviceConnectionState>,
        isPlaying: State<Boolean>,
        isSoundOn: State<Boolean>,
        canRecord: State<Boolean>,
        species: State<KnownSpecies>,
        patientInfoState: State<MonitorPatientInfoState>,
        breed: State<PatientBreed?>,
        isCapnoVisible: State<Boolean>,
        debugData: State<AcquisitionDebugData>,
        chartsViewMode: State<ChartsViewMode>,
        krafiksState: State<Boolean>,
        showFps: State<Boolean>,
        isPerformingNibpProcedure: State<Boolean>,
        nibpViewInfo: MutableState<NibpViewInfo?>,
        nibpMeasurements: State<List<NibpMeasurementResult>>,
        nibpSystolicResult: State<Int?>,
        nibpMeanResult: State<Int?>,
        nibpDiastolicResult: State<Int?>,
        selectedNibpMeasurementId: State<Long?>,
        ecgLeadOff: State<Pair<ECGLead, Boolean>?>,
        ecgDataType: State<ECGDataType>,
        visibleEcgLeads: State<List<ECGLead>>,
        expandedEcgGain: State<EcgGain>,
        expandedEcgSpeed: State<vet.inpulse.core.modules.acquisition.enums.ECGSpeed>,
        showCloseConfirmation: MutableState<Boolean>,
        paddingValues: PaddingValues
    ) {
        // Reading the composition local this way throws when no enclosing composable has provided
        // a snackbar host state, so this content must sit inside that provider. The value is also
        // a remember key for the PPG and NIBP actions below.
        val snackBarHostState = localSnackbarHostState.currentOrThrow
        // Species name and patient name both come from the same contentLambda49 result; a null
        // species gives a null species name, and a null breed gives a null breed name, so the view
        // must accept missing values. Only the layout modifier and padding come from the scaffold;
        // every other argument comes from the parameters.
        MonitorAcquisitionView(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            ecgBoxState = contentLambda27(ecgBoxState),
            ppgBoxState = contentLambda28(ppgBoxState),
            nibpBoxState = contentLambda29(nibpBoxState),
            totalTimeText = contentLambda24(totalTime),
            temperatureBoxState = contentLambda30(temperatureBoxState),
            capnoBoxState = contentLambda31(capnoBoxState),
            emitApneaAlert = contentLambda32(emitApneaAlert),
            alertState = contentLambda40(alertState),
            backgroundColor = backgroundColor,
            recordingState = contentLambda26(recordingState),
            isPlaying = contentLambda38(isPlaying),
            isSoundOn = contentLambda39(isSoundOn),
            battery = contentLambda37(battery),
            connectionState = contentLambda36(connectionState),
            canRecord = contentLambda25(canRecord),
            patientSpecies = contentLambda44(species),
            patientSpeciesName = contentLambda49(patientInfoState).patient.species?.name,
            patientName = contentLambda49(patientInfoState).patient.name,
            patientBreedName = contentLambda45(breed)?.name,
            isCapnoVisible = contentLambda34(isCapnoVisible),
            engineDebugData = contentLambda46(debugData),
            isInPiPMode = isInPiPMode,
            openPatientInfoDialog = { contentLambda60(openPatientInfoDialog, true) },
            waveformContent = { modifier ->
                contentLambda64_16_9(
                    chartsViewMode = chartsViewMode,
                    viewModel = viewModel,
                    krafiksState = krafiksState,
                    showFps = showFps,
                    isPerformingNibpProcedure = isPerformingNibpProcedure,
                    nibpBoxState = nibpBoxState,
                    nibpViewInfo = nibpViewInfo,
                    nibpMeasurements = nibpMeasurements,
                    nibpSystolicResult = nibpSystolicResult,
                    nibpMeanResult = nibpMeanResult,
                    nibpDiastolicResult = nibpDiastolicResult,
                    selectedNibpMeasurementId = selectedNibpMeasurementId,
                    modifier = modifier
                )
            },
            waveformLeadsContent = { boxScope ->
                contentLambda64_16_10(
                    viewModel = viewModel,
                    chartsViewMode = chartsViewMode,
                    ecgLeadOff = ecgLeadOff,
                    ecgDataType = ecgDataType,
                    visibleEcgLeads = visibleEcgLeads,
                    expandedEcgGain = expandedEcgGain,
                    expandedEcgSpeed = expandedEcgSpeed,
                    boxScope = boxScope
                )
            },
            onToggleRecording = remember(recordingState, viewModel) {
                {
                    // The State holder is passed here rather than a value captured when the lambda
                    // was built. The lambda is remembered against the state object and view model,
                    // so a change in recording state alone does not rebuild it.
                    contentLambda64_16_11_0(
                        viewModel = viewModel,
                        recordingState = recordingState
                    )
                }
            },
            openChartPreview = remember(this, windowManager, chartPreviewText) {
                { openAnestheticReportChartPreview(windowManager, chartPreviewText) }
            },
            toggleVideoPlayback = remember(viewModel) {
                {
                    // MutableStateFlow.update re-applies the function until its compare-and-set
                    // succeeds, so each tap flips the current value even if another writer changed
                    // it in between. For example, two quick taps starting from false give true and
                    // then false.
                    viewModel.isPlaying.update { isPlaying ->
                        !isPlaying
                    }
                }
            },
            togglePulseSound = remember(viewModel) {
                {
                    // Flipped with the same atomic update as video playback; the remember key is
                    // only the view model, so this lambda survives recompositions that change
                    // other inputs.
                    viewModel.isPulseBeepSoundActive.update { isPulseBeepSoundActive ->
                        !isPulseBeepSoundActive
                    }
                }
            },
            requestStartExam = viewModel::requestStartExam,
            previewActualError = remember {
                { contentLambda57(showCloseConfirmation, true) }
            },
            requestWiStageSwitch = configurationDialogController::requestWiStageSwitch,
            requestDrugs = drugInfusionDialogController::open,
            requestExamEvents = monitorEventsDialogController::open,
            requestPpgGainCalibration = remember(viewModel, snackBarHostState, scope, ppgGainCalibrating) {
                {
                    // The already resolved text and the snackbar host state are remember keys. A
                    // new text value, such as after a locale change, rebuilds the lambda so the
                    // snackbar shows the current wording. The scope is passed along so that any
                    // snackbar work launched by the helper runs in the caller's scope.
                    contentLambda64_16_16_0(
                        viewModel = viewModel,
                        ppgGainCalibrating = ppgGainCalibrating,
                        snackBarHostState = snackBarHostState,
                        scope = scope
                    )
                }
            },
            requestCalibration = capnoCalibrationDialogController::open,
            requestNibpMeasurement = remember(nibpBoxState, viewModel, snackBarHostState, scope, measurementStarted) {
                {
                    // The NIBP box State holder is both a key and an argument, so the helper gets
                    // the holder rather than a copied value. The lambda is rebuilt only when one
                    // of the five keys changes identity.
                    contentLambda64_16_17_0(
                        viewModel = viewModel,
                        measurementStarted = measurementStarted,
                        nibpBoxState = nibpBoxState,
                        snackBarHostState = snackBarHostState,
                        scope = scope
                    )
                }
            },
            saveExam = viewModel::saveExam,
            closeExam = viewModel::closeExam,
            enterPiPMode = remember(windowController) {
                {
                    // When no window controller is supplied, the PiP request does nothing and
                    // gives no feedback. The explicit null check lets the call below go through a
                    // smart cast without a safe-call operator.
                    if (windowController != null) {
                        // Runs only on a non-null controller; because the lambda is remembered
                        // against windowController, a new controller instance replaces the lambda
                        // so the call never reaches a stale controller.
                        windowController.enterPipMode()
                    }
                }
            }
        )
    }

}
