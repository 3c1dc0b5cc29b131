/*
 * Draws each line marker as a quad that is thickness wide, centred on indexToX of its index and
 * spanning the waveform's height, with an identity model matrix.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Mat4
import kotlin.math.abs

public object GlLineMarkerDrawer : MarkerDrawer.GlDrawer<LineMarker> {
    override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<LineMarker>, camera: Camera) {
        renderer.reset()
        val yHeight: Float = abs(waveform.sizeY)
        // For example, posY 200 and sizeY -50 give y 150 and height 100.
        val yPosition: Float = waveform.posY - yHeight
        val ySize: Float = 2f * yHeight
        markers.forEach { m ->
            renderer.addQuad(
                waveform.indexToX(m.index) - m.thickness / 2f,
                yPosition,
                m.thickness,
                ySize,
                color = m.color.toFloat4()
            )
        }
        renderer.renderQuads(camera, modelMatrix = Mat4.identity())
        // Resetting again leaves no quads behind for the next user.
        renderer.reset()
    }

}
