/*
 * Broadcasts app events on a shared flow that has eight extra buffer slots. Senders emit without
 * suspending, and each observer gets only the events addressed to its receiverId.
 */
package vet.inpulse.app.shared.utils

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import vet.inpulse.app.appLogModule
import vet.inpulse.shared.log.LoggerInterface

abstract class DefaultAppEventBus<T : AppEvent> : AppEventBus<T> {

    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    override val events: MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 8)

    override fun sendEvent(event: T) {
        logger.d { "sending app event: $event" }
        // tryEmit returns false and drops the event when the buffer is full.
        events.tryEmit(event)
    }

    override suspend fun observeEvents(receiverId: Uuid, op: suspend (T) -> Unit) {
        // Suspends and collects until the calling coroutine is cancelled; events sent before this
        // call are not replayed.
        events.filter { it.receiverId == receiverId }.collect(op)
    }
}
