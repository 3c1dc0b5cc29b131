/*
 * Renders the monitor's blood-pressure panel as a function object that the caller invokes with an
 * AnimatedVisibilityScope. Each composition reads the injected State holders, then stacks a live
 * cuff-pressure waveform chart above a review area of measurement charts and their systolic, mean
 * and diastolic results. Data flows back out only through two callbacks: the waveform view's size
 * and density are written into nibpViewInfo, and a chosen chart id goes to the view model's
 * changeCurrentChartToReview.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.views.NibpAllChartsView
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.WaveformViewState

/**
 * Inputs are held as State references, not plain values, so each invocation reads their current
 * values instead of ones fixed at construction.
 */
class NibpPanelContent(
    private val isPerformingNibpProcedure: State<Boolean>,
    private val viewModel: MonitorAcquisitionViewModel,
    private val krafiksState: State<WaveformViewState>,
    private val nibpBoxState: State<NibpBoxState>,
    private val showFps: State<Boolean>,
    private val nibpViewInfo: MutableState<SizeAndDensity>,
    private val nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
    private val nibpSystolicResult: State<BloodPressureResult>,
    private val nibpMeanResult: State<BloodPressureResult>,
    private val nibpDiastolicResult: State<BloodPressureResult>,
    private val selectedNibpMeasurementId: State<Uuid>,
): @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Both children are weighted, 0.3 and 0.7, so the height left after the 8 dp gap splits
        // 30/70 between waveform and charts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 12.dp, top = 40.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading these values inside the Column content makes that content recompose when any
            // of them changes.
            val waveform = krafiksState.value
            val nibpBox = nibpBoxState.value
            val measurementState = nibpBox.measurementState
            val cuffPressure = nibpBox.pressure
            val fps = showFps.value
            // Unkeyed remember hands the view the same callback on every recomposition; that is
            // enough because it only writes to nibpViewInfo, which never changes for this
            // instance.
            val onSizeChanged =
                remember {
                    { sizeAndDensity: SizeAndDensity ->
                        nibpViewInfo.value = sizeAndDensity
                    }
                }

            NibpKrafiksChartView(
                waveformState = waveform,
                measurementState = measurementState,
                cuffPressure = cuffPressure,
                showFps = fps,
                onSizeChanged = onSizeChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.3F)
            )

            val nibpMeasurementCharts = nibpMeasurements.value
            val sRes = nibpSystolicResult.value
            val mRes = nibpMeanResult.value
            val dRes = nibpDiastolicResult.value
            val currentId = selectedNibpMeasurementId.value
            // The keys are the State object and view model, not their values, so the lambda is not
            // rebuilt when the procedure starts or stops; it reads isPerformingNibpProcedure.value
            // only when a chart is tapped, seeing the state at that moment.
            val onChartSelected =
                remember(isPerformingNibpProcedure, viewModel) {
                    {
                            measurementId: Uuid ->
                        // Switching the reviewed chart is ignored while a measurement is running
                        if (!isPerformingNibpProcedure.value) {
                            viewModel.changeCurrentChartToReview(measurementId)
                        }
                    }
                }
            NibpAllChartsView(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.7F),
                nibpMeasurements = nibpMeasurementCharts,
                nibpSystolicResult = sRes,
                nibpMeanResult = mRes,
                nibpDiastolicResult = dRes,
                nibpSelectedMeasurementId = currentId,
                isSocratesReport = false,
                onChartSelected = onChartSelected
            )
        }
    }
}
