package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpOnlineOscilometrySample

internal class DiscardingFilteredCollector(
    private val collector: FlowCollector<NibpOnlineOscilometrySample>,
    private val counter: AtomicInt,
    private val sampleFrequency: Int
) : FlowCollector<NibpOnlineOscilometrySample> {
    override suspend fun emit(value: NibpOnlineOscilometrySample) {
        // Drops samples until the shared counter has seen two seconds' worth of them
        if (counter.incrementAndGet() >= sampleFrequency * 2) {
            collector.emit(value)
        }
    }
}
