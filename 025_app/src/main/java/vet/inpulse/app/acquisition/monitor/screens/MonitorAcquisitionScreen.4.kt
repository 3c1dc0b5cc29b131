package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.acquisition.ecg.views.components.EcgAcquisitionBottomBarView
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.views.SimulationWatermarkView
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

class MonitorAcquisitionScreen : Screen {
    // Chart area: the regular charts or the expanded NIBP view, plus the simulation watermark on top.
    @Composable
    private fun contentLambda69_24(
        chartsViewModeDelegate: State<MonitorChartsViewMode>,
        viewModel: MonitorAcquisitionViewModel,
        krafiksStateDelegate: State<KrafiksState>,
        showFpsDelegate: State<Boolean>,
        isPerformingNibpProcedureDelegate: State<Boolean>,
        nibpBoxStateDelegate: State<NibpBoxState>,
        nibpViewInfoDelegate: MutableState<ComponentInfo>,
        nibpMeasurementsDelegate: State<List<NibpMeasurement.Type>>,
        nibpSystolicResultDelegate: State<SharedNibpResult>,
        nibpMeanResultDelegate: State<SharedNibpResult>,
        nibpDiastolicResultDelegate: State<SharedNibpResult>,
        selectedNibpMeasurementIdDelegate: State<Uuid?>,
        isSimulationDelegate: State<Boolean>,
        modifier: Modifier,
    ) {
        // Both chart views stay in the tree behind AnimatedVisibility, and their visible flags are
        // exact opposites. So exactly one of them shows for any view mode. With no enter or exit
        // transition the switch happens in a single frame, with no overlap between the two.
        Box(
            modifier = modifier,
            content = {
                AnimatedVisibility(
                    visible = (contentLambda7(chartsViewModeDelegate) != MonitorChartsViewMode.NIBP_EXPANDED),
                    modifier = Modifier.fillMaxSize(),
                    enter = EnterTransition.None,
                    exit = ExitTransition.None,
                    content = {
                        contentLambda69_24_0_0(
                            viewModel,
                            krafiksStateDelegate,
                            showFpsDelegate,
                        )
                    },
                )
                AnimatedVisibility(
                    visible = (contentLambda7(chartsViewModeDelegate) == MonitorChartsViewMode.NIBP_EXPANDED),
                    modifier = Modifier.fillMaxSize(),
                    enter = EnterTransition.None,
                    exit = ExitTransition.None,
                    content = {
                        contentLambda69_24_0_1(
                            isPerformingNibpProcedureDelegate,
                            viewModel,
                            krafiksStateDelegate,
                            nibpBoxStateDelegate,
                            showFpsDelegate,
                            nibpViewInfoDelegate,
                            nibpMeasurementsDelegate,
                            nibpSystolicResultDelegate,
                            nibpMeanResultDelegate,
                            nibpDiastolicResultDelegate,
                            selectedNibpMeasurementIdDelegate,
                        )
                    },
                )
                if (contentLambda52(isSimulationDelegate)) {
                    // Drawn last in the Box, so it sits above whichever chart view is visible.
                    SimulationWatermarkView(modifier = Modifier.fillMaxSize())
                }
            },
        )
    }

    // ECG controls bar, shown only while the ECG chart is expanded.
    @Composable
    private fun BoxScope.contentLambda69_25(
        viewModel: MonitorAcquisitionViewModel,
        chartsViewModeDelegate: State<MonitorChartsViewMode>,
        ecgLeadOffDelegate: State<EcgLeadOff>,
        ecgDataTypeDelegate: State<EcgDataType>,
        visibleEcgLeadsDelegate: State<Set<EcgLead>>,
        expandedEcgGainDelegate: State<EcgGain>,
        expandedEcgSpeedDelegate: State<EcgSpeed>,
    ) {
        // The ECG controls bar exists only in ECG_EXPANDED mode. In every other mode nothing is
        // composed here, and the gain, speed and lead controls are not reachable.
        if (contentLambda7(chartsViewModeDelegate) == MonitorChartsViewMode.ECG_EXPANDED) {
            // The bar is pinned to the bottom centre of the enclosing Box, with a fixed height of
            // 100 dp and a 16 dp inset on each side. The view-model callbacks are remembered per
            // viewModel, so recomposition passes the same function references. They change only
            // when viewModel changes.
            EcgAcquisitionBottomBarView(
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp).height(100.dp)
                    .fillMaxWidth(),
                isEditable = true,
                ecgLeadOff = contentLambda36(ecgLeadOffDelegate),
                ecgDataType = contentLambda24(ecgDataTypeDelegate),
                visibleLeads = contentLambda21(visibleEcgLeadsDelegate),
                onECGLeadVisibilityChange = remember(viewModel) { viewModel::onECGLeadVisibilityChange },
                gain = contentLambda23(expandedEcgGainDelegate),
                speed = contentLambda22(expandedEcgSpeedDelegate),
                onGainChange = remember(viewModel) { viewModel::onECGGainChange },
                onSpeedChange = remember(viewModel) { viewModel::onECGSpeedChange },
            )
        }
    }

    /**
     * Shows a short snackbar with the given message. An existing snackbar is replaced rather than
     * queued behind.
     */
    private fun contentShowSnackBarMessage(
        snackBarHostState: SnackbarHostState,
        scope: CoroutineScope,
        message: String,
        withDismissAction: Boolean,
        onActionPerformed: () -> Unit,
    ) {
        // Dismisses whatever snackbar is showing first, so a new message replaces it right away.
        // Without this the request would wait in the host's queue behind the current one.
        snackBarHostState.currentSnackbarData?.dismiss()
        scope.launch {
            // showSnackbar suspends until the snackbar leaves the screen, so the result is only
            // known inside the launched coroutine. The caller returns at once and never waits for
            // the user.
            val result = snackBarHostState.showSnackbar(
                message = message,
                withDismissAction = withDismissAction,
                duration = SnackbarDuration.Short,
            )
            // Any result other than ActionPerformed is ignored, including a dismissal caused by
            // the next message. onActionPerformed runs at most once per call. It never runs if the
            // scope is cancelled first.
            when (result) {
                SnackbarResult.ActionPerformed -> onActionPerformed()
                SnackbarResult.Dismissed -> Unit
            }
        }
    }
}
