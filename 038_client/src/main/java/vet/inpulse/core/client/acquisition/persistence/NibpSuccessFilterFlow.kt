/*
 * Presents an upstream flow of NIBP calculator outputs as a flow of Success values only.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpSuccessFilterFlow<T>(
    private val upstream: Flow<NibpCalculatorOutput>,
) : Flow<NibpCalculatorOutput.Success> {
    override suspend fun collect(collector: FlowCollector<NibpCalculatorOutput.Success>) {
        // Each collect call collects upstream again through a fresh filter, and nothing is
        // buffered.
        upstream.collect(NibpSuccessFilterCollector<NibpCalculatorOutput.Success>(collector))
    }
}
