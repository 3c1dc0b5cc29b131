/*
 * Reads the grid thickness from each settings value and emits it to the wrapped collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.Thickness

class GridThicknessFlowCollector<T : ChartSettingsData>(
    private val collector: FlowCollector<Thickness.Grid>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value.apply {
            // Downstream failures propagate back up through the upstream collection.
            collector.emit(gridThickness)
        }
    }
}
