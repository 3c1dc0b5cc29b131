/*
 * Projects a chart settings flow onto its point marker thickness, for collectors that need only
 * that value.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class PointMarkerThicknessFlow(
	private val upstream: Flow<ChartSettingsData>
): Flow<Thickness.PointMarker> {
	
	/**
	 * Upstream errors and cancellation reach the collector unchanged.
	 */
	override suspend fun collect(collector: FlowCollector<Thickness.PointMarker>) = upstream.collect {
		collector.emit(it.pointMarkerThickness)
	}
}
