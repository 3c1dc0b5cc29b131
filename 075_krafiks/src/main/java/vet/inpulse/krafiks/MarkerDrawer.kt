/*
 * Splits marker drawers into two kinds: one paints on a Compose DrawScope, the other on a
 * Renderer, and both get the waveform and camera.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.graphics.drawscope.DrawScope

public sealed interface MarkerDrawer<T> {

    public interface ComposeDrawer<T> : MarkerDrawer<T> {
        public fun drawMarkers(drawer: DrawScope, waveform: Waveform, markers: List<T>, camera: Camera)
    }

    public interface GlDrawer<T>: MarkerDrawer<T> {
        public fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<T>, camera: Camera)
    }
}
