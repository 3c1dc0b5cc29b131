/*
 * Adapts a collector of whole chart settings into one that passes only the point marker colour
 * opacity on to the wrapped downstream collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class ChartSettingsPointMarkerOpacity(
    private val downstream: FlowCollector<ChartColorOpacity.Default>
) : FlowCollector<ChartSettingsData> {
    override suspend fun emit(value: ChartSettingsData) {
        // Every settings value causes one downstream emission, so an unchanged opacity is emitted
        // again.
        downstream.emit(value.pointMarkerColorOpacity)
    }
}
