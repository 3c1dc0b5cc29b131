package vet.inpulse.chat.events

import kotlin.time.Instant
import kotlinx.atomicfu.atomic

/**
 * Base class for chat events
 */
sealed class ChatEvent {
    abstract val type: String
    abstract val createdAt: Instant
    abstract val rawCreatedAt: String?

    /**
     * Incremental event sequence number
     */
    val seq = seqGenerator.incrementAndGet()

    /**
     * One counter for all event types; atomic increments give concurrent constructions distinct
     * seq values.
     */
    companion object {
        private val seqGenerator = atomic(0)
    }
}
