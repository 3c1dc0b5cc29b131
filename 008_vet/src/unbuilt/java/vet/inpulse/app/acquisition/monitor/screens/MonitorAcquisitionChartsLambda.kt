/*
 * Draws the acquisition waveform charts to fill their space, with 16 dp of padding at the end. The
 * waveform state and the FPS flag are read from State holders during composition. Reports of
 * invalidated areas are sent back to the view model.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.views.AcquisitionChartsView
import vet.inpulse.krafiks.WaveformViewState

/**
 * invoke is not marked operator and extends AnimatedVisibilityScope, so callers must call it by
 * name inside animated-visibility content.
 */
internal class MonitorAcquisitionChartsLambda(
    private val viewModel: MonitorAcquisitionViewModel,
    private val krafiksStateDelegate: State<WaveformViewState>,
    private val showFpsDelegate: State<Boolean>
) {

    /**
     * Screen content (charts level).
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // remember(viewModel) keeps one callback instance until the view model changes.
        AcquisitionChartsView(
            state = krafiksStateDelegate.value,
            onInvalidatedAreaDetected = remember(viewModel) { viewModel::onInvalidatedAreaDetected },
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 16.dp),
            showFps = showFpsDelegate.value
        )
    }
}
