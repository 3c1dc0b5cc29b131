/*
 * Holds the monitor acquisition screen's helpers: one composable that picks between the live
 * charts and the NIBP panel, and one that posts short snackbar messages. The layout helper reads
 * the current charts view mode through a lambda and shows exactly one of the two panels, passing
 * the view model and the shared states through. The snackbar helper clears any message on screen
 * before launching a coroutine that shows the new one and waits for its result.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

class MonitorAcquisitionScreen : Screen {

    // Shows the charts, or the NIBP panel instead when the charts view mode is NIBP_EXPANDED.
    @Composable
    private fun ChartsAndNibpBox(
        showFps: State<Boolean>,
        viewModel: MonitorAcquisitionViewModel,
        krafiksState: State<MonitorPortrait>,
        chartsViewModeValue: () -> MonitorChartsViewMode,
        isPerformingNibpProcedure: State<Boolean?>,
        nibpBoxState: State<MonitorPortrait>,
        nibpViewInfo: MutableState<NibpViewInfo?>,
        nibpMeasurements: State<List<NibpMeasurement?>?>,
        nibpSystolicResult: State<KrafiksValue>,
        nibpMeanResult: State<KrafiksValue>,
        nibpDiastolicResult: State<KrafiksValue>,
        selectedNibpMeasurementId: State<Int?>,
        modifier: Modifier
    ) {
        // Both panels are stacked at the top-start corner of the same Box, and each fills it, so
        // only the visible one takes up the area.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // This condition and the one below are exact opposites, so one panel is always shown
            // and the other is not. The None transitions make the swap instant.
            AnimatedVisibility(
                visible = chartsViewModeValue() != MonitorChartsViewMode.NIBP_EXPANDED,
                enter = EnterTransition.None,
                exit = ExitTransition.None,
                modifier = Modifier.fillMaxSize()
            ) {
                ChartsContent(
                    viewModel = viewModel,
                    krafiksState = krafiksState,
                    showFps = showFps
                )
            }

            AnimatedVisibility(
                visible = chartsViewModeValue() == MonitorChartsViewMode.NIBP_EXPANDED,
                enter = EnterTransition.None,
                exit = ExitTransition.None,
                modifier = Modifier.fillMaxSize()
            ) {
                // The NIBP panel gets the same view model, krafiksState and showFps as the charts
                // panel, plus its own box state and measurement results.
                NibpContent(
                    isPerformingNibpProcedure = isPerformingNibpProcedure,
                    viewModel = viewModel,
                    krafiksState = krafiksState,
                    nibpBoxState = nibpBoxState,
                    showFps = showFps,
                    nibpViewInfo = nibpViewInfo,
                    nibpMeasurements = nibpMeasurements,
                    nibpSystolicResult = nibpSystolicResult,
                    nibpMeanResult = nibpMeanResult,
                    nibpDiastolicResult = nibpDiastolicResult,
                    selectedNibpMeasurementId = selectedNibpMeasurementId
                )
            }
        }
    }

    private fun showSnackBarMessage(
        snackBarHostState: SnackbarHostState,
        coroutineScope: CoroutineScope,
        message: String,
        withDismissAction: Boolean = true,
        onActionPerformed: () -> Unit = {}
    ) {
        // Dismissing first stops a new message from waiting in the host's queue behind the one
        // already showing.
        snackBarHostState.currentSnackbarData?.dismiss()

        coroutineScope.launch {
            // showSnackbar suspends until the snackbar closes, so this when block runs only after
            // the message is gone. With Short duration and no action label, it usually returns
            // Dismissed.
            when (snackBarHostState.showSnackbar(
                actionLabel = null,
                duration = SnackbarDuration.Short,
                withDismissAction = withDismissAction,
                message = message
            )) {
                SnackbarResult.ActionPerformed -> {
                    onActionPerformed()
                }

                // Dismissed covers the timeout, the dismiss button, and the dismiss call above
                // made by a later message.
                SnackbarResult.Dismissed -> {}
            }
        }
    }
}
