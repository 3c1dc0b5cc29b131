/*
 * Fills one rectangle per area marker, from the marker's start index to its end index in x and
 * across the waveform's height in y, and draws it on the canvas only when the camera sees it.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

public object AreaMarkerDrawer : MarkerDrawer.ComposeDrawer<AreaMarker> {

    override fun drawMarkers(drawer: DrawScope, waveform: Waveform, markers: List<AreaMarker>, camera: Camera) {
        markers.forEach { m ->
            val yOffset = waveform.graphOffsetY ?: 0f
            val xStart = waveform.indexToX(m.start)
            val xEnd = waveform.indexToX(m.end)
            val xSize = xEnd - xStart
            // Height is twice the absolute sizeY less the optional graph offset, e.g. sizeY -100
            // and offset 20 give 160.
            val ySize = (abs(waveform.sizeY) - yOffset) * 2f

            val size = Size(xSize, ySize)
            val xPosition = xStart
            val yPosition = waveform.posY + yOffset / 2f - abs(waveform.sizeY)
            val offset = Offset(xPosition, yPosition)

            val testRect = size
                .toRect()
                .translate(offset)

            // The rectangle is tested after it is moved to its offset.
            if (camera.isInView(testRect)) {
                drawer.drawRect(
                    color = m.color,
                    topLeft = offset,
                    size = size
                )
            }
        }
    }
}
