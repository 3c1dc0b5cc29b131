/*
 * Draws area markers with Compose as rectangles in screen coordinates, and draws only those that
 * overlap the camera view.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

internal object AreaMarkerDrawer : MarkerDrawer.ComposeDrawer<AreaMarker> {
    override fun drawMarkers(drawer: DrawScope, waveform: Waveform, markers: List<AreaMarker>, camera: Camera) {
        markers.forEach { a ->
            val gY = waveform.graphOffsetY ?: 0f
            val x0 = waveform.indexToX(a.start)
            val x1 = waveform.indexToX(a.end)
            val width = x1 - x0
            // With sizeY 100 and gY 20, height is 160 and the top is at posY - 90, so the bottom
            // is at posY + 70.
            val height = (abs(waveform.sizeY) - gY) * 2
            val size = Size(width, height)
            val pos = Offset(x0, waveform.posY + gY / 2 - abs(waveform.sizeY))
            if (isInView(camera, size.toRect().translate(pos))) {
                drawer.drawRect(a.color, pos, size)
            }
        }
    }
}
