/*
 * Wraps a source flow of calculator outputs so collectors see only finished ones; each collect
 * call subscribes to the source again, so the flow stays cold.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpFinishedResultFlow(
    private val source: Flow<NibpCalculatorOutput>,
) : Flow<NibpCalculatorOutput> {
    override suspend fun collect(collector: FlowCollector<NibpCalculatorOutput>) {
        source.collect(NibpFinishedResultFlowCollector(collector))
    }
}
