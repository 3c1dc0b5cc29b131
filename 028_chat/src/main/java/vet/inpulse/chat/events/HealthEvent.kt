package vet.inpulse.chat.events

import kotlin.time.Instant

/**
 * Health check event.
 */
data class HealthEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    val connectionId: String,
) : ChatEvent()
