/*
 * Reads the line marker colour opacity from each settings value and emits it to the wrapped
 * collector.
 */
package vet.inpulse.app.settings.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.ChartSettingsData

class LineMarkerColorOpacityFlowCollector<T : ChartSettingsData>(
    private val collector: FlowCollector<ChartColorOpacity.Default>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value.apply {
            // apply makes the property resolve on value.
            collector.emit(lineMarkerColorOpacity)
        }
    }
}
