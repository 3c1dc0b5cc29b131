package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps our analysis info flow to a sampling frequency flow
 *
 * The sampling frequency is the smallest value of all analysis waveforms metadata
 */
class SamplingFrequencyFlow<T>(private val upstream: Flow<T>) : Flow<Float> {

    /**
     * Each collect subscribes upstream anew; one Float is emitted per upstream value, in the same
     * order.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(SamplingFrequencyFlowCollector<T>(collector))
    }
}
