/*
 * Passes on only the INFLATING state to the wrapped collector and silently drops every other
 * state, so downstream code reacts only to inflation.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState

class InflatingStateCollector(private val collector: FlowCollector<NibpState>) :
    FlowCollector<NibpState> {
    override suspend fun emit(value: NibpState) {
        if (value == NibpState.INFLATING) {
            collector.emit(value)
        }
    }
}
