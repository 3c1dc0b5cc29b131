/*
 * Draws area markers as rectangles through the GPU renderer, using the waveform's model matrix
 * combined with the camera's view-projection.
 */
package vet.inpulse.krafiks

// Draws area markers through the GPU renderer; AreaMarkerDrawer draws them with Compose
object GpuAreaMarkerDrawer : MarkerDrawer.GlDrawer<AreaMarker> {
	override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<AreaMarker>, camera: Camera) {
		// With gain 2, bottom is -0.5 and height is 1, so each rectangle spans -1/gain to +1/gain.
		val bottom = -1f / waveform.gain
		val height = 2f / waveform.gain
		
		val vp = camera.vp
		
		val model = waveform.modelMatrix
		// Subtracts the waveform's data Y offset from the model matrix entry at [3, 1] before it
		// is combined with the view-projection.
		model[3, 1] -= waveform.dataOffsetY
		val mat1 = Mat4x4.from(vp * model)
		
		val rects = markers.map { a ->
			Rect(a.start.toFloat(), bottom, (a.end - a.start).toFloat(), height, a.color.toRGBAUInt(), 2f)
		}
		// The renderer is called only when there is at least one rectangle.
		if (!rects.isEmpty()) renderer.drawRects(rects, mat1)
	}
}
