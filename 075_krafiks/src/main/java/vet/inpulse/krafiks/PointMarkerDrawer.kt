/*
 * Draws each point marker as a circle at the marker's sample, using indexToX and indexToY with the
 * marker's thickness as radius, and skips markers whose centre the camera does not see.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

public object PointMarkerDrawer : MarkerDrawer.ComposeDrawer<PointMarker> {

    override fun drawMarkers(drawer: DrawScope, waveform: Waveform, markers: List<PointMarker>, camera: Camera) {
        markers.forEach { m ->
            val x = waveform.indexToX(m.index)
            val y = waveform.indexToY(m.index)
            if (camera.isInView(x, y)) {
                val offset = Offset(x, y)
                drawer.drawCircle(color = m.color, radius = m.thickness, center = offset)
            }
        }
    }
}
