/*
 * Reads the line marker thickness from each settings value and emits it to the wrapped collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class LineMarkerThicknessFlowCollector<T : ChartSettingsData>(
    private val collector: FlowCollector<Thickness.LineMarker>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value.apply {
            // Suspends until downstream accepts the value.
            collector.emit(lineMarkerThickness)
        }
    }
}
