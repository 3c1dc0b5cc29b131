/*
 * Batches one quad per area marker into a cleared renderer, using raw start and end indices for x,
 * and draws them in one call with the waveform's model matrix.
 */
package vet.inpulse.krafiks

public object GlAreaMarkerDrawer : MarkerDrawer.GlDrawer<AreaMarker> {
    override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<AreaMarker>, camera: Camera) {
        renderer.reset()
        // For example, gain 4 gives y -0.25 and height 0.5.
        val yPosition: Float = -1f / waveform.gain
        val ySize: Float = 2f / waveform.gain
        markers.forEach { m ->
            renderer.addQuad(
                m.start,
                yPosition,
                m.end - m.start,
                ySize,
                color = m.color.toFloat4()
            )
        }
        renderer.renderQuads(camera, waveform.modelMatrix)
    }

}
