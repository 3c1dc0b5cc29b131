/*
 * Broadcasts app events through one shared flow. Each observer receives only the events whose
 * receiverId matches its own.
 */
package vet.inpulse.app.shared.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlin.uuid.Uuid
import vet.inpulse.app.appLogModule

abstract class DefaultAppEventBus<T : AppEvent> : AppEventBus {
    private val logger = appLogModule.getLogger(this::class)
    /**
     * Events sent before observeEvents starts collecting are not delivered. Once 8 events are
     * buffered for a slow collector, tryEmit returns false and drops the event.
     */
    override val events: MutableSharedFlow<T> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 8,
    )

    override fun sendEvent(event: AppEvent) {
        logger.d { "sending registration event: $event" }
        events.tryEmit(event as T)
    }

    override suspend fun observeEvents(receiverId: Uuid, op: suspend (T) -> Unit) {
        events
            .filter { it.receiverId == receiverId }
            .collect {
                op(it)
            }
    }
}
