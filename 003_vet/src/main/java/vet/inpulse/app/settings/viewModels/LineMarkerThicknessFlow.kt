/*
 * Reduces a stream of chart settings to their line marker thickness, with one output per settings
 * value and repeats included.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class LineMarkerThicknessFlow(
    private val upstream: Flow<ChartSettingsData>
) : Flow<Thickness.LineMarker> {
    override suspend fun collect(collector: FlowCollector<Thickness.LineMarker>) {
        // Each collect starts its own upstream collection.
        upstream.collect(LineMarkerThicknessFlowCollector(collector))
    }
}
