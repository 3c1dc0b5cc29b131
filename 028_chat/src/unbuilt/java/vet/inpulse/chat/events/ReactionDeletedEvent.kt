package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMessage
import vet.inpulse.chat.models.ChatReaction
import vet.inpulse.chat.models.ChatUser

/**
 * Event fired when a reaction is removed.
 */
public data class ReactionDeletedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val user: ChatUser,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val message: ChatMessage,
    override val reaction: ChatReaction,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), UserEvent, HasMessage, HasReaction
