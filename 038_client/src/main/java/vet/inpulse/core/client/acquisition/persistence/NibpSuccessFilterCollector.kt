/*
 * Forwards only Success outputs of the NIBP calculator to the wrapped downstream collector and
 * drops every other value without emitting.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpSuccessFilterCollector<T>(
    private val downstream: FlowCollector<NibpCalculatorOutput.Success>,
) : FlowCollector<NibpCalculatorOutput> {
    override suspend fun emit(value: NibpCalculatorOutput) {
        if (value is NibpCalculatorOutput.Success) {
            downstream.emit(value)
        }
    }
}
