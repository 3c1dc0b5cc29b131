/*
 * Maps each Unit emission to an IDLE state emission on the wrapped downstream collector.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpState

class IdleStateCollector(private val  downstream: FlowCollector<NibpState>) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        downstream.emit(NibpState.IDLE)
    }
}
