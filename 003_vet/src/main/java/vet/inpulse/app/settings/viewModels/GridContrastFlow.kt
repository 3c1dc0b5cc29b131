/*
 * Works like the background contrast adapter but yields grid contrast, pairing this flow with
 * GridContrastFlowCollector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.settings.data.GridContrast

/**
 * Maps chart settings to their grid contrast.
 */
class GridContrastFlow(
    private val upstream: Flow<ChartSettingsData>,
) : Flow<GridContrast> {
    /**
     * Nothing is read until a collector arrives. Each call then collects upstream once and emits
     * one contrast per setting.
     */
    override suspend fun collect(collector: FlowCollector<GridContrast>): Unit = upstream.collect(GridContrastFlowCollector(collector))
}
