/*
 * Turns a flow of chart settings into a boolean flow of the showFps flag.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData

class ShowFpsFlow(
	private val upstream: Flow<ChartSettingsData>
): Flow<Boolean> {
	
	/**
	 * Emits once for each upstream value.
	 */
	override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect {
		collector.emit(it.showFps)
	}
}
