/*
 * Exposes the background contrast of each chart setting as its own flow by collecting upstream
 * through a mapping collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class BackgroundContrastFlow(
    private val upstream: Flow<ChartSettingsData>,
) : Flow<BackgroundContrast> {
    /**
     * Each collection wraps the caller in a new collector, and upstream is read only while this
     * flow is being collected.
     */
    override suspend fun collect(collector: FlowCollector<BackgroundContrast>): Unit = upstream.collect(BackgroundContrastFlowCollector(collector))
}
