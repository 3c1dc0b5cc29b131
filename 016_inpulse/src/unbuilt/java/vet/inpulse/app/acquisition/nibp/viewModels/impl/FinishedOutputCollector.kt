/*
 * Forwards a calculator output to the wrapped collector only when hasFinished() returns true; any
 * other output is dropped without being emitted.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

class FinishedOutputCollector(private val collector: FlowCollector<NibpCalculatorOutput>) :
    FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(value: NibpCalculatorOutput) {
        if (value.hasFinished()) {
            collector.emit(value)
        }
    }
}
