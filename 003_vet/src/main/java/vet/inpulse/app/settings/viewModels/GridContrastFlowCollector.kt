/*
 * Takes the grid contrast from each incoming chart setting and emits it downstream in the same
 * order, with no filtering or deduplication.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.GridContrast

class GridContrastFlowCollector(
    private val downstream: FlowCollector<GridContrast>,
) : FlowCollector<ChartSettingsData> {
    override suspend fun emit(value: ChartSettingsData): Unit = downstream.emit(value.gridContrast)
}
