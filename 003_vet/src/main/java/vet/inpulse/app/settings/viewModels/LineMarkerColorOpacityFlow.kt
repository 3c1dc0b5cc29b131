/*
 * Reduces a stream of chart settings to their line marker colour opacity, typed as the default
 * opacity variant, with one output per input.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class LineMarkerColorOpacityFlow(
    private val upstream: Flow<ChartSettingsData>
) : Flow<ChartColorOpacity.Default> {
    override suspend fun collect(collector: FlowCollector<ChartColorOpacity.Default>) {
        upstream.collect(LineMarkerColorOpacityFlowCollector(collector))
    }
}
