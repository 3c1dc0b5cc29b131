/*
 * Filters values before passing them on: outputs whose hasFinished() is false are dropped
 * silently, and finished ones reach the wrapped collector in their original order.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpFinishedResultFlowCollector(
    private val collector: FlowCollector<NibpCalculatorOutput>,
) : FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(value: NibpCalculatorOutput) {
        if (value.hasFinished()) {
            collector.emit(value)
        }
    }
}
