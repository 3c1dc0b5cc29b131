/*
 * Wraps a downstream collector and forwards only IDLE states, dropping every other NibpState
 * value.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.acquisition.modules.NibpState

internal class NibpIdleStateCollector(
    private val collector: FlowCollector<NibpState>,
) : FlowCollector<NibpState> {
    override suspend fun emit(value: NibpState) {
        // Duplicate IDLE values each pass through.
        if (value == NibpState.IDLE) {
            collector.emit(value)
        }
    }
}
