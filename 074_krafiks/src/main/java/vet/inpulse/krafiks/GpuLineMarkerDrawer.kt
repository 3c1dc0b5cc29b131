package vet.inpulse.krafiks

/**
 * Draws line markers as thin full-height rectangles through the GPU renderer, in the waveform's
 * index coordinates.
 */
object GpuLineMarkerDrawer : MarkerDrawer.GlDrawer<LineMarker> {
	override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<LineMarker>, camera: Camera) {
		val bottom = -1f / waveform.gain
		val height = 2f / waveform.gain
		
		val vp = camera.vp
		
		val model = waveform.modelMatrix
		model[3, 1] -= waveform.dataOffsetY
		val mat1 = Mat4x4.from(vp * model)
		
		// Width in waveform units of one sample step, for example sizeX 1000 and maxSize 101 give
		// 10.
		val unit = waveform.sizeX / (waveform.data.maxSize - 1)
		
		val rects = markers.map { l ->
			val thickX = l.thickness / unit
			Rect(l.index - thickX / 2f, bottom, thickX, height, l.color.toRGBAUInt(), 2f)
		}
		if (!rects.isEmpty()) renderer.drawRects(rects, mat1)
	}
}
