/*
 * Draws a waveform chart surface and reports its measured size and screen density to the caller.
 * The surface's onSizeChanged writes viewSize, and a launched effect keyed on that size and
 * density passes both to onResized. Charts in the state that are ComposeChart instances each get a
 * Compose box placed over the surface at their pixel position and size.
 */
package vet.inpulse.app.acquisition.shared.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.ComposeChart
import vet.inpulse.krafiks.KrafiksViewWithCompose
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState

@Composable
fun AcquisitionChartsView(
    state: WaveformViewState,
    onResized: (SizeAndDensity) -> Unit,
    modifier: Modifier = Modifier,
    showFps: Boolean
) {
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Last measured size of the chart surface
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // The effect restarts when size or density changes, so onResized first runs with the 0x0
    // starting size and then once per new measurement.
    LaunchedEffect(
        key1 = viewSize,
        key2 = density
    ) {
        onResized(SizeAndDensity(viewSize.width, viewSize.height, density))
    }

    Box(modifier = modifier) {
        // Remembered so recompositions keep the same WaveformApp instance.
        val app = remember { WaveformApp() }
        KrafiksViewWithCompose(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { viewSize = it },
            app = app,
            state = state,
            showFps = showFps,
        )

        // These boxes come after the surface in the Box, so they draw on top of it.
        state.charts.filterIsInstance<ComposeChart>()
            .forEach { w ->
                with(density) {
                    Box(
                        Modifier
                            .offset(w.posX.toDp(), w.posY.toDp())
                            .size(w.sizeX.toDp(), abs(w.sizeY).toDp())) {
                        w.content(w)
                    }
                }
            }

    }
}
