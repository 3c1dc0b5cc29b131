/*
 * Forwards the Float value of each BeatsPerMinute reading to a wrapped Float collector, letting a
 * BeatsPerMinute flow be collected as Floats.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.BeatsPerMinute

internal class EcgBpmMapCollector<T>(
    private val collector: FlowCollector<Float>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Items are typed only as T, so this cast is where the BeatsPerMinute assumption is
        // applied.
        @Suppress("UNCHECKED_CAST")
        val obj = value as BeatsPerMinute
        collector.emit(obj.value)
    }
}
