/*
 * Layers Compose content over a GL-rendered view. The GL app fills the box, and if the app is also
 * a ComposableApp, its Compose content is drawn above the GL output from the same state.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Krafiks view capable of drawing compose contents
 */
@Composable
public fun <T> KrafiksViewWithCompose(modifier: Modifier, app: GLESApp<T>, state: T, showFps: Boolean = false, continuousRendering: Boolean = true) {
    BoxWithConstraints(modifier = modifier) {
        KrafiksView(Modifier.fillMaxSize(), app, state, showFps, 10f, continuousRendering)
        if (app is ComposableApp<*>) {
            // The counter survives recompositions, and bumping it changes the key below.
            var forcedRecomposition by remember { mutableStateOf(0) }
            // Keyed on the counter so the content group is recreated whenever it is bumped
            key(forcedRecomposition) {
                (app as ComposableApp<T>).drawContent(state, this)
                // Each new key group starts this effect once, and the effect bumps the counter.
                // The new counter value creates a fresh group, which starts the effect again, so
                // the content is rebuilt over and over (counter 0, 1, 2, and so on).
                LaunchedEffect(Unit) {
                    forcedRecomposition++
                }
            }
        }
    }
}
