/*
 * Wraps a calculator output flow so that collectors see only finished outputs; each collect call
 * runs the source through a new FinishedOutputCollector.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

class FinishedOutputFlow(private val flow: Flow<NibpCalculatorOutput>) :
    Flow<NibpCalculatorOutput> {
    override suspend fun collect(collector: FlowCollector<NibpCalculatorOutput>) {
        flow.collect(FinishedOutputCollector(collector))
    }
}
