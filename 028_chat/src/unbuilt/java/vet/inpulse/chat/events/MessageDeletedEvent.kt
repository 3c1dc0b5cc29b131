package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMessage
import vet.inpulse.chat.models.ChatUser

/**
 * Event carrying a deleted message.
 *
 * @property hardDelete whether the message was hard deleted.
 */
public data class MessageDeletedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val message: ChatMessage,
    override val channelLastMessageAt: Instant?,
    val user: ChatUser?,
    val hardDelete: Boolean,
) : CidEvent(), HasMessage
