/*
 * Maps each chart settings value from the upstream flow to its chart line thickness.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class ChartThicknessFlow(
	private val upstream: Flow<ChartSettingsData>
): Flow<Thickness.Chart> {
	
	/**
	 * Every collect starts a fresh upstream collection and emits once per upstream value, even
	 * when the thickness is unchanged.
	 */
	override suspend fun collect(collector: FlowCollector<Thickness.Chart>) = upstream.collect {
		collector.emit(it.chartThickness)
	}
}
