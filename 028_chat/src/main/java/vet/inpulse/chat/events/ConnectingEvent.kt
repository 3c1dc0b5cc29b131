/*
 * Chat event with only a type and timestamps; constructing one still takes the next shared
 * sequence number.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant

data class ConnectingEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String?
) : ChatEvent()
