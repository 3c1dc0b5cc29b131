/*
 * Reduces a stream of chart settings to their area marker colour opacity, with one output per
 * settings value and repeats included.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class AreaMarkerColorOpacityFlow(
    private val upstream: Flow<ChartSettingsData>
) : Flow<ChartColorOpacity.AreaMarker> {
    override suspend fun collect(collector: FlowCollector<ChartColorOpacity.AreaMarker>) {
        // Every collect starts its own upstream collection.
        upstream.collect(AreaMarkerColorOpacityFlowCollector(collector))
    }
}
