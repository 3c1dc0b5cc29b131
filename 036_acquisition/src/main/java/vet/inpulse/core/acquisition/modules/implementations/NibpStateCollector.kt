/*
 * Writes each incoming NibpState into the owner's nibpOnlineStateStream value, overwriting the
 * previous one.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.acquisition.modules.NibpState

// Publishes each NIBP state to nibpOnlineStateStream
internal class NibpStateCollector(
    private val owner: NibpAcquisitionControllerModuleImpl,
) : FlowCollector<NibpState> {
    override suspend fun emit(value: NibpState) {
        owner.nibpOnlineStateStream.value = value
    }
}
