/*
 * Forwards each non-null BeatsPerMinute reading's value downstream and drops null readings.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.core.acquisition.modules.BeatsPerMinute

class BpmFlowCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value returns before anything is emitted, so downstream never receives a value
        // for a missing reading.
        val beatsPerMinute = (value ?: return) as BeatsPerMinute
        downstream.emit(beatsPerMinute.value)
    }
}
