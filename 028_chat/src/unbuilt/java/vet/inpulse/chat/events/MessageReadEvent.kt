package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/**
 * Event telling that a user has read a channel's messages.
 */
public data class MessageReadEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val user: ChatUser,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), UserEvent
