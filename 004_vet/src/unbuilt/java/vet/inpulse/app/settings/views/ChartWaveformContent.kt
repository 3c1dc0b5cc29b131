/*
 * Hosts the Krafiks waveform view so it fills its column, and keeps the shared viewSize and the
 * chart's scroll geometry in step with the view's pixel size. Each size change first publishes a
 * SizeAndDensity to viewSize, then calls resizeScroll2 on the current WaveformViewState with the
 * same width and height. Rendering reads chartState.value during composition, so a new state
 * recomposes the view.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.krafiks.KrafiksView
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState

internal class ChartWaveformContent(
    private val density: Density,
    private val chartState: State<WaveformViewState>,
    private val waveformApp: WaveformApp,
    private val showFps: Boolean,
    private val viewSize: MutableState<SizeAndDensity?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        scope.apply {
            // The modifier is rebuilt only when density or the chartState holder changes. The
            // callback reads chartState.value when it fires, so a 1080 by 720 pixel layout calls
            // resizeScroll2(1080, 720) on whichever state is current.
            val modifier = remember(density, chartState) {
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { sizeInPixels ->
                        viewSize.value = sizeInPixels.let {
                            SizeAndDensity(
                                width = it.width,
                                height = it.height,
                                density = density,
                            )
                        }
                        chartState.value.resizeScroll2(sizeInPixels.width, sizeInPixels.height)
                    }
            }
            KrafiksView(
                modifier = modifier,
                app = waveformApp,
                viewState = chartState.value,
                showFpsOverlay = showFps,
            )
        }
    }

}
