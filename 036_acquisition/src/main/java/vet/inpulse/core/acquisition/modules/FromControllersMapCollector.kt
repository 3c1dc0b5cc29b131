package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.FlowCollector

// Forwards only the BPM value of each beat downstream.
class FromControllersMapCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<BeatsPerMinute> {
    override suspend fun emit(value: BeatsPerMinute) = downstream.emit(value.value)
}
