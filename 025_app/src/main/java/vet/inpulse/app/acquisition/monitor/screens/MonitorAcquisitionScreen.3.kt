package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.shared.nibp.views.NibpAllChartsView
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState

@Suppress("TooManyFunctions", "LongParameterList")
class MonitorAcquisitionScreen(
    private val userPatientId: Uuid,
    private val devicePatientId: Uuid,
    private val connectionId: Uuid?,
    private val isRecording: Boolean
) : Screen {

    /**
     * Receiver scope is AnimatedVisibilityScope so this content can only be placed inside an
     * animated visibility block.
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
     * Values arrive as lambdas so each is read inside this function's scope; a change then
     * recomposes only this content rather than the caller.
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
        // The waveform takes 30% of the height and the measurement charts the remaining 70%, after
        // the 8dp gap between them.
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
                        updateNibpViewInfo(nibpViewInfo, sizeAndDensity)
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
     * The state is passed as a lambda so it is read at click time, not captured when the
     * composable last recomposed.
     */
    private fun onRecordingClick(viewModel: MonitorAcquisitionViewModel, recordingState: () -> RecordingState) {
        // Only RECORDING_FORWARD counts as recording here; every other recording state, including
        // paused or any other mode, starts a new recording on click.
        if (recordingState() == RecordingState.RECORDING_FORWARD) {
            viewModel.stopRecording()
        } else {
            viewModel.startRecording()
        }
    }

    private fun onCalibrateClick(
        viewModel: MonitorAcquisitionViewModel,
        ppgGainCalibrating: String,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope
    ) {
        // Calibration is started first; the snackbar is only a notice and does not wait for the
        // calibration to finish.
        viewModel.calibratePpgGain()
        snackBarHostState.showSnackBarMessage(scope, ppgGainCalibrating)
    }

    private fun onNibpClick(
        viewModel: MonitorAcquisitionViewModel,
        measurementStarted: String,
        nibpBoxState: () -> NibpBoxState,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope
    ) {
        // The same button both starts and cancels: only IDLE starts a procedure, so any other
        // state (measuring, deflating, error) cancels the running one instead of queuing a second.
        if (nibpBoxState().measurementState == NibpState.IDLE) {
            viewModel.requestNibpProcedure()
        } else {
            viewModel.cancelNibpProcedure()
        }
        // This snackbar shows the "measurement started" text on both branches, including after a
        // cancel.
        snackBarHostState.showSnackBarMessage(scope, measurementStarted)
    }

    /**
     * These getters only unwrap State values, so callers can pass a reader instead of the value
     * and defer the read to where it is used.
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
}
