/*
 * Adapts a flow of Unit signals into a flow emitting NibpState.IDLE once per signal.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpState

class IdleStateFlow(private val source: Flow<Unit>): Flow<NibpState> {
    override suspend fun collect(collector: FlowCollector<NibpState>) {
        // Each collect call re-collects source through a new IdleStateCollector.
        source.collect(IdleStateCollector(collector))
    }
}
