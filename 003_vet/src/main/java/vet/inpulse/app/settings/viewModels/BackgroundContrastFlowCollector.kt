/*
 * Forwards only the background contrast of each received chart setting downstream, suspending for
 * as long as the downstream emit does.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class BackgroundContrastFlowCollector(
    private val downstream: FlowCollector<BackgroundContrast>,
) : FlowCollector<ChartSettingsData> {
    override suspend fun emit(value: ChartSettingsData): Unit = downstream.emit(value.backgroundContrast)
}
