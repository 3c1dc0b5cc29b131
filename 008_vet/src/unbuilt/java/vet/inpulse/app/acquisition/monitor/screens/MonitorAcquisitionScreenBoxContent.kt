/*
 * Builds the monitor screen's chart area as a composable slot that takes a Modifier. Two full-size
 * layers are stacked in a Box, and their visibility conditions are exact opposites on the charts
 * view mode, so one layer shows at a time. All state objects pass through unread except the view
 * mode.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.NibpBoxState
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.krafiks.WaveformViewState

// Shows either the normal charts or the expanded NIBP view, depending on the charts view mode.
@Composable
private fun MonitorAcquisitionScreen.chartsContent(
    chartsViewMode: State<MonitorChartsViewMode>,
    viewModel: MonitorAcquisitionViewModel,
    krafiksState: State<WaveformViewState>,
    showFps: State<Boolean>,
    isPerformingNibpProcedure: State<Boolean>,
    nibpBoxState: State<NibpBoxState>,
    nibpViewInfo: MutableState<SizeAndDensity>,
    nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
    nibpSystolicResult: State<BloodPressureResult?>,
    nibpMeanResult: State<BloodPressureResult?>,
    nibpDiastolicResult: State<BloodPressureResult?>,
    selectedNibpMeasurementId: State<Uuid?>
): @Composable (Modifier) -> Unit {
    // The lambda is returned rather than drawn here, so the caller chooses where it goes and which
    // modifier it gets. The `.value` reads happen inside it when it composes, so a change of view
    // mode recomposes it.
    return { modifier ->
        Box(modifier = modifier) {
            // Shown for every mode except NIBP_EXPANDED. With None transitions, switching modes
            // swaps the layers at once with no animation.
            AnimatedVisibility(
                visible = chartsViewMode.value != MonitorChartsViewMode.NIBP_EXPANDED,
                modifier = Modifier.fillMaxSize(),
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                // Makes viewModel an implicit receiver for the builder call and for names such as
                // onClickRecord.
                with(viewModel) {
                    // The builder returns a composable that is called at once with the trailing
                    // `()`, so it gets no modifier from this Box.
                    monitorAcquisitionNormalContent(
                        onClickRecord = onClickRecord,
                        krafiksState = krafiksState,
                        showFps = showFps,
                    )()
                }
            }

            // This condition is the exact opposite of the first layer's, so the two layers never
            // show together.
            AnimatedVisibility(
                visible = chartsViewMode.value == MonitorChartsViewMode.NIBP_EXPANDED,
                modifier = Modifier.fillMaxSize(),
                enter = EnterTransition.None,
                exit = ExitTransition.None
            ) {
                with(viewModel) {
                    // Gets all the NIBP state plus the graph intent handler. nibpViewInfo is the
                    // only mutable state passed in, so this layer can write size and density back
                    // to the caller.
                    monitorAcquisitionNibpExpandedContent(
                        isPerformingNibpProcedure = isPerformingNibpProcedure,
                        onNibpGraphIntent = onNibpGraphIntent,
                        krafiksState = krafiksState,
                        nibpBoxState = nibpBoxState,
                        showFps = showFps,
                        nibpViewInfo = nibpViewInfo,
                        nibpMeasurements = nibpMeasurements,
                        nibpSystolicResult = nibpSystolicResult,
                        nibpMeanResult = nibpMeanResult,
                        nibpDiastolicResult = nibpDiastolicResult,
                        selectedNibpMeasurementId = selectedNibpMeasurementId,
                    )()
                }
            }
        }
    }
}
