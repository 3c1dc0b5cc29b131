package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

public object LineMarkerDrawer : MarkerDrawer.ComposeDrawer<LineMarker> {
    override fun drawMarkers(
        drawer: DrawScope,
        waveform: Waveform,
        markers: List<LineMarker>,
        camera: Camera
    ) {
        markers.forEach { m ->
            val yOffset = waveform.graphOffsetY ?: 0f
            // The line height is twice the half-height less the offset, matching the area marker
            // band.
            val h = (abs(waveform.sizeY) - yOffset) * 2f
            val xLoc = waveform.indexToX(m.index)
            val yLoc = waveform.posY - (h + yOffset) / 2f
            val topPoint = Offset(xLoc, yLoc)
            val bottomPoint = Offset(xLoc, yLoc + h)

            // A line is skipped only when neither end is visible, so one visible end is enough to
            // draw it.
            if (!camera.isInView(topPoint) && !camera.isInView(bottomPoint))
                return@forEach

            drawer.drawLine(
                color = m.color,
                start = topPoint,
                end = bottomPoint,
                strokeWidth = m.thickness
            )
        }
    }
}
