/*
 * Lays out two chart areas for the monitor acquisition screen as private composables that run
 * inside an AnimatedVisibilityScope. One shows the general acquisition charts, and the other
 * stacks the NIBP waveform above the NIBP measurement charts. Both receive State holders rather
 * than plain values and pass each one through a matching "...Of" helper where it is used.
 * Callbacks into MonitorAcquisitionViewModel are wrapped in remember, so the child views get the
 * same lambda instance across recompositions until a key changes.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.shared.nibp.views.NibpAllChartsView
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.WaveformViewState

class MonitorAcquisitionScreen : Screen {

    /**
     * The chart-selection reference is keyed on viewModel, so a new method reference is created
     * only when a different view model instance arrives.
     */
    @Composable
    private fun AnimatedVisibilityScope.acquisitionChartsContent(
        viewModel: MonitorAcquisitionViewModel,
        krafiksState: State<WaveformViewState>,
        showFps: State<Boolean>
    ) {
        // The end padding keeps the charts 16dp clear of whatever sits to their right.
        val modifier = Modifier
            .fillMaxSize()
            .padding(end = 16.dp)
        AcquisitionChartsView(
            krafiksState = krafiksStateOf(krafiksState),
            onChartSelected = remember(viewModel) { viewModel::selectChart },
            modifier = modifier,
            showFps = showFpsOf(showFps)
        )
    }

    /**
     * The three BloodPressureResult states, the measurement map and the selected id are all
     * forwarded to NibpAllChartsView. The view info is the only MutableState here, and it is
     * written through setNibpViewInfo.
     */
    @Composable
    private fun AnimatedVisibilityScope.nibpContent(
        isPerformingNibpProcedure: State<Boolean>,
        viewModel: MonitorAcquisitionViewModel,
        krafiksState: State<WaveformViewState>,
        nibpBoxState: State<NibpBoxState>,
        showFps: State<Boolean>,
        nibpViewInfo: MutableState<SizeAndDensity>,
        nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
        nibpSystolicResult: State<BloodPressureResult>,
        nibpMeanResult: State<BloodPressureResult>,
        nibpDiastolicResult: State<BloodPressureResult>,
        selectedNibpMeasurementId: State<Uuid>,
    ) {
        // Weights 0.3 and 0.7 add up to 1, so the two charts split the height left after the
        // padding and the single 8dp gap. For example, a 540dp column yields 159.6dp and 372.4dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 40.dp, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // nibpBoxStateOf is called twice, once for measurementState and once for pressure. The
            // size callback is remembered with no keys, so the first lambda built is the one that
            // stays.
            NibpKrafiksChartView(
                krafiksState = krafiksStateOf(krafiksState),
                measurementState = nibpBoxStateOf(nibpBoxState).measurementState,
                pressure = nibpBoxStateOf(nibpBoxState).pressure,
                showFps = showFpsOf(showFps),
                onDensityAndSizeChanged = remember {
                    { sizeAndDensity: SizeAndDensity ->
                        setNibpViewInfo(nibpViewInfo, sizeAndDensity)
                    }
                },
                modifier = Modifier.fillMaxWidth().weight(0.3f)
            )
            // The selection handler passes the isPerformingNibpProcedure State object itself
            // rather than a snapshot of its value, and it is rebuilt only when that State or
            // viewModel changes.
            NibpAllChartsView(
                modifier = Modifier.fillMaxWidth().weight(0.7f),
                measurementAnalysisMap = nibpMeasurementsOf(nibpMeasurements),
                systolicData = nibpSystolicResultOf(nibpSystolicResult),
                meanData = nibpMeanResultOf(nibpMeanResult),
                diastolicData = nibpDiastolicResultOf(nibpDiastolicResult),
                selectedMeasurementId = selectedNibpMeasurementIdOf(selectedNibpMeasurementId),
                selectable = true,
                onMeasurementSelected = remember(isPerformingNibpProcedure, viewModel) {
                    { id: Uuid ->
                        selectNibpMeasurement(
                            viewModel = viewModel,
                            isPerformingNibpProcedure = isPerformingNibpProcedure,
                            id = id
                        )
                    }
                }
            )
        }
    }
}
