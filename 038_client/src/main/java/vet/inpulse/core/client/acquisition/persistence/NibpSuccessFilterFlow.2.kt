package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

/**
 * Passes on only NibpCalculatorOutput.Success values from an untyped upstream, in their original
 * order.
 */
internal class NibpSuccessFilterFlow(
    private val upstream: Flow<Any?>
) : Flow<NibpCalculatorOutput.Success> {
    override suspend fun collect(collector: FlowCollector<NibpCalculatorOutput.Success>) {
        upstream.collect(
            NibpSuccessFilterCollector(
                downstream = collector
            )
        )
    }
}
