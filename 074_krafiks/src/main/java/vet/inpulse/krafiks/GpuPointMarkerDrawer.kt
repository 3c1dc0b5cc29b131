package vet.inpulse.krafiks

/**
 * Draws point markers as squares centred on their sample, using only the camera's view-projection,
 * and skips samples that are off screen.
 */
object GpuPointMarkerDrawer : MarkerDrawer.GlDrawer<PointMarker> {
	override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<PointMarker>, camera: Camera) {
		val firstX = waveform.firstVisibleX(camera)
		val lastX = waveform.lastVisibleX(camera)
		
		val mat = Mat4x4.from(camera.vp)
		
		val rects = markers.mapNotNull { m ->
			if (m.index in firstX..lastX) {
				val offset = m.thickness / 2f
				Rect(waveform.indexToX(m.index) - offset, waveform.indexToY(m.index) - offset, m.thickness, m.thickness, m.color.toRGBAUInt(), 1f)
			} else null
		}
		if (!rects.isEmpty()) renderer.drawRects(rects, mat)
	}
}
