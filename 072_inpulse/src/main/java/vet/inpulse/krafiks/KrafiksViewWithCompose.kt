package vet.inpulse.krafiks

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Provides a Composable render target for a [KrafiksApp].
 *
 * @param modifier modifies the element, for instance to provide a size and align
 * @param app      the KrafiksApp to be rendered
 * @param state    the state object rendered by the KrafiksApp
 * @param showFps  renders the stats overlay on top of the component
 */
@Composable
fun <T> KrafiksViewWithCompose(
    modifier: Modifier,
    app: KrafiksApp<T>,
    state: T,
    showFps: Boolean = false,
    continuousRendering: Boolean = true,
) {
    BoxWithConstraints(
        modifier = modifier,
    ) {
        // Held across recompositions so the overlay keeps the last reported stats between updates.
        var rendererStats by remember { mutableStateOf(RendererStats()) }

        // The trailing lambda becomes onUpdateStats; writing the state recomposes the overlay with
        // fresh stats.
        KrafiksView(Modifier.matchParentSize(), app, state, continuousRendering) {
            rendererStats = it
        }

        // Drawn after the render view so composable content stacks above the rendered frame.
        if (app is ComposableApp<*>) {
            (app as ComposableApp<T>).drawContent(state, this@BoxWithConstraints)
        }

        // Added last so the stats overlay sits on top of everything else.
        if (showFps) {
            StatsOverlay(Modifier.fillMaxSize(), rendererStats)
        }
    }
}
