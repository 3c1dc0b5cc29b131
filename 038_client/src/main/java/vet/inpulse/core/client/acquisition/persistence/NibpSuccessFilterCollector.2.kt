package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.record_data.NibpCalculatorOutput

internal class NibpSuccessFilterCollector(
    private val downstream: FlowCollector<NibpCalculatorOutput.Success>
) : FlowCollector<Any?> {
    /**
     * Other values, including null, are dropped without error and are not passed downstream.
     */
    override suspend fun emit(value: Any?) {
        if (value is NibpCalculatorOutput.Success) downstream.emit(value)
    }
}
