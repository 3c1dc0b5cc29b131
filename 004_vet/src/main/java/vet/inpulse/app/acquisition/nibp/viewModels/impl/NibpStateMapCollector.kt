/*
 * Turns each incoming NibpState into a Boolean, true whenever it is not IDLE, and passes it
 * downstream.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState

public class NibpStateMapCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a NibpState, or the cast throws ClassCastException.
        downstream.emit((value as NibpState) != NibpState.IDLE)
    }
}
