/*
 * Reduces a stream of chart settings to their grid thickness, emitting once per settings value
 * without dropping repeats.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class GridThicknessFlow(
    private val upstream: Flow<ChartSettingsData>
) : Flow<Thickness.Grid> {
    override suspend fun collect(collector: FlowCollector<Thickness.Grid>) {
        // The flow stays cold, so nothing runs until collect is called.
        upstream.collect(GridThicknessFlowCollector(collector))
    }
}
