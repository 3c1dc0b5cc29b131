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

            // A line is skipped only when its x is outside the view or both ends lie on the same
            // side of it, so a line that crosses the view with both ends outside is still drawn.
            val top = camera.vp * topPoint.toFloat4()
            val bottom = camera.vp * bottomPoint.toFloat4()
            if (top.x !in -1f..1f || minOf(top.y, bottom.y) > 1f || maxOf(top.y, bottom.y) < -1f)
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
