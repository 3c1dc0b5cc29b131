/*
 * Pulls the area marker colour opacity out of each settings value and passes it to the wrapped
 * collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class AreaMarkerColorOpacityFlowCollector<T : ChartSettingsData>(
    private val collector: FlowCollector<ChartColorOpacity.AreaMarker>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value.apply {
            // Suspends until downstream accepts the value.
            collector.emit(areaMarkerColorOpacity)
        }
    }
}
