/*
 * Sends app events over a shared flow; observers subscribe under a receiver id.
 */
package vet.inpulse.app.shared.utils

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.SharedFlow

interface AppEventBus<T: AppEvent> {
    val events: SharedFlow<T>
    fun sendEvent(event: T)
    suspend fun observeEvents(receiverId: Uuid, op: suspend (T) -> Unit)
}
