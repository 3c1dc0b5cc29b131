/*
 * Broadcasts the ids of newly created organizations to current collectors.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.uuid.Uuid

class OrganizationCreationEventBus {
    private val _events = MutableSharedFlow<Uuid>(extraBufferCapacity = 1)
    val events: SharedFlow<Uuid> = _events.asSharedFlow()

    fun emitSuccess(orgId: Uuid) {
        // There is no replay, so an id is dropped if nothing is collecting or if the one-slot
        // buffer is full.
        _events.tryEmit(orgId)
    }
}
