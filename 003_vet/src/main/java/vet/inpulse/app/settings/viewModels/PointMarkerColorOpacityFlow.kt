/*
 * Exposes only the point marker colour opacity from a flow of chart settings, with one emission
 * for each upstream value.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class PointMarkerColorOpacityFlow(
	private val upstream: Flow<ChartSettingsData>
): Flow<ChartColorOpacity.Default> {
	
	/**
	 * Equal opacities in a row are passed on unfiltered.
	 */
	override suspend fun collect(collector: FlowCollector<ChartColorOpacity.Default>) = upstream.collect {
		collector.emit(it.pointMarkerColorOpacity)
	}
}
