/*
 * Handles user actions on the monitor acquisition screen and draws the ECG bottom bar for the
 * expanded ECG view. Each handler reads the current value from a Compose State through one of the
 * class's Of accessors and uses it to pick a view-model call. The calibration and NIBP handlers
 * also post a snackbar through showSnackBarMessage, using the caller's SnackbarHostState and
 * CoroutineScope. The bottom bar reads its values the same way and passes view-model setters back
 * as change callbacks, so the view model keeps ownership of the visible leads, gain and speed.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// Event handlers and the bottom bar of the ECG expanded view of MonitorAcquisitionScreen.
// The members below are declared elsewhere in the class and are used here:
//   fun chartsViewModeOf(delegate: State<out MonitorChartsViewMode>): MonitorChartsViewMode
//   fun isPerformingNibpProcedureOf(delegate: State<Boolean>): Boolean
//   fun visibleEcgLeadsOf(delegate: State<out Set<out EcgLead>>): Set<EcgLead>
//   fun expandedEcgSpeedOf(delegate: State<out EcgSpeed>): EcgSpeed
//   fun expandedEcgGainOf(delegate: State<out EcgGain>): EcgGain
//   fun ecgDataTypeOf(delegate: State<out EcgDataType>): EcgDataType
//   fun recordingStateOf(delegate: State<out RecordingState>): RecordingState
//   fun nibpBoxStateOf(delegate: State<NibpBoxState>): NibpBoxState
//   fun ecgLeadOffOf(delegate: State<EcgLeadOff>): Int
//   fun showSnackBarMessage(state: SnackbarHostState, scope: CoroutineScope, message: String, dismiss: Boolean = false, onDismiss: (() -> Unit)? = null)
class MonitorAcquisitionScreen: Screen {

    // Event handlers

    private fun onReviewChartSelected(
        viewModel: MonitorAcquisitionViewModel,
        isPerformingNibpProcedure: State<Boolean>,
        chartId: Uuid,
    ) {
        // Chart review is ignored while an NIBP procedure runs. The state is read at click time,
        // so a click made during a measurement does nothing.
        if (!isPerformingNibpProcedureOf(isPerformingNibpProcedure)) {
            viewModel.openReviewChart(chartId)
        }
    }

    @Composable
    private fun BoxScope.ecgBottomBar(
        viewModel: MonitorAcquisitionViewModel,
        chartsViewMode: State<MonitorChartsViewMode>,
        ecgLeadOff: State<EcgLeadOff>,
        ecgDataType: State<EcgDataType>,
        visibleEcgLeads: State<Set<EcgLead>>,
        expandedEcgGain: State<EcgGain>,
        expandedEcgSpeed: State<EcgSpeed>,
    ) {
        // Returns early in every view mode other than ECG_EXPANDED, so the bar is only composed in
        // that mode. The State reads below happen only in the expanded mode.
        if (chartsViewModeOf(chartsViewMode) != MonitorChartsViewMode.ECG_EXPANDED) { return }
        // The bar is pinned to the bottom centre of the enclosing Box, 100 dp high and full width
        // minus 16 dp on each side. Lead-off states are always shown here.
        EcgAcquisitionBottomBarView(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp)
                .height(100.dp)
                .fillMaxWidth(),
            showLeadOffStates = true,
            leadOffState = ecgLeadOffOf(ecgLeadOff),
            ecgDataType = ecgDataTypeOf(ecgDataType),
            visibleEcgLeads = visibleEcgLeadsOf(visibleEcgLeads),
            onEcgLeadsChange = viewModel::setVisibleEcgLeads,
            ecgGain = expandedEcgGainOf(expandedEcgGain),
            ecgSpeed = expandedEcgSpeedOf(expandedEcgSpeed),
            onEcgSpeedChange = viewModel::setExpandedEcgSpeed,
            onEcgGainChange = viewModel::setExpandedEcgGain,
        )
    }

    private fun onRecordingToggle(viewModel: MonitorAcquisitionViewModel, recordingState: State<RecordingState>) {
        // Only RECORDING_FORWARD counts as recording and leads to a stop. Every other
        // RecordingState value starts recording, so one button serves as both start and stop.
        when(recordingStateOf(recordingState)) {
            RecordingState.RECORDING_FORWARD -> viewModel.stopRecording()
            else -> viewModel.startRecording()
        }
    }

    private fun onPpgGainCalibrate(
        viewModel: MonitorAcquisitionViewModel,
        ppgGainCalibrating: String,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope,
    ){
        // The calibration request is sent first, and then the snackbar is posted with the
        // caller-supplied text.
        viewModel.calibratePpgGain()
        showSnackBarMessage(snackBarHostState, scope, ppgGainCalibrating)
    }

    private fun onNibpToggle(
        viewModel: MonitorAcquisitionViewModel,
        measurementStarted: String,
        nibpBoxState: State<NibpBoxState>,
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope,
    ) {
        // Only IDLE requests a new NIBP procedure. Every other measurement state cancels the
        // current one, so the same toggle starts and stops measurements.
        when(nibpBoxStateOf(nibpBoxState).measurementState) {
            NibpState.IDLE -> viewModel.requestNibpProcedure()
            else -> viewModel.cancelNibpProcedure()
        }
        // The snackbar is posted after either branch, using the measurementStarted text passed in
        // by the caller.
        showSnackBarMessage(snackBarHostState, scope, measurementStarted)
    }

}
