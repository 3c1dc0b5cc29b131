/*
 * Adapts a collector of whole chart settings into one that passes only the point marker thickness
 * on to the wrapped downstream collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class ChartSettingsPointMarkerThickness(
    private val downstream: FlowCollector<Thickness.PointMarker>
) : FlowCollector<ChartSettingsData> {
    override suspend fun emit(value: ChartSettingsData) {
        // Every settings value causes one downstream emission, even when the thickness is
        // unchanged.
        downstream.emit(value.pointMarkerThickness)
    }
}
