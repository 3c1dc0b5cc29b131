/*
 * JVM implementation of the expected KrafiksView composable, forwarding all arguments unchanged
 * and in order to WgpuKrafiksView.
 */
package vet.inpulse.krafiks

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A null onUpdateStats is passed through as is.
 */
@Composable
actual fun <T> KrafiksView(
    modifier: Modifier,
    app: KrafiksApp<T>,
    state: T,
    continuousRendering: Boolean,
    onUpdateStats: ((RendererStats) -> Unit)?,
) {
    // Use wgpu native rendering on JVM
    WgpuKrafiksView(
        modifier,
        app,
        state,
        continuousRendering,
        onUpdateStats,
    )
}
