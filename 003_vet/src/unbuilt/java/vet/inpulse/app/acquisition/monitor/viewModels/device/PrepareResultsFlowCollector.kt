/*
 * Turns a map of NIBP chart data into the newest and second-newest results for the view, emitted
 * together as a ResultAndPrevious.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.acquisition.monitor.data.NibpResultForView
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData

class PrepareResultsFlowCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<ResultAndPrevious>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val list = value as Map<String, NibpMeasurementChartData>
        // The map keys are ignored. Values are ordered by measurementTime, newest first, so index
        // 0 is the latest measurement and index 1 the one before it.
        val latestAndPrevious = list
            .values
            .sortedByDescending { it.measurementTime }

        // An empty map, or an entry with a null summary, falls back to NibpResultForView.empty().
        // With a single measurement, current comes from it and previous is empty.
        val current = latestAndPrevious.firstOrNull()
            ?.summary
            ?.let(ConfigureNibp2::toNibpResultForView)
            ?: NibpResultForView.empty()

        val previous = latestAndPrevious.getOrNull(1)
            ?.summary
            ?.let(ConfigureNibp2::toNibpResultForView)
            ?: NibpResultForView.empty()

        downstream.emit(ResultAndPrevious(current, previous))
    }
}
