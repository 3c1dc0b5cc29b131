/*
 * Adds a point for each marker whose index lies in the waveform's visible range, inclusive at both
 * ends, taking y from the stored sample at that index, and renders them in point mode before
 * resetting.
 */
package vet.inpulse.krafiks

public object GlPointMarkerDrawer : MarkerDrawer.GlDrawer<PointMarker> {
    override fun drawMarkers(renderer: Renderer, waveform: Waveform, markers: List<PointMarker>, camera: Camera) {
        renderer.reset()
        renderer.setMode(Renderer.Mode.POINT)
        val min = waveform.firstVisibleX(camera)
        val max = waveform.lastVisibleX(camera)
        markers.filter { it.index in min..max }.forEach { m ->
            renderer.addPoint(
                m.index,
                waveform.data.storage[m.index],
                color = m.color.toFloat4(),
                thickness = m.thickness
            )
        }
        renderer.render(camera, waveform.modelMatrix)
        renderer.reset()
    }

}
