/*
 * Holds one reaction-update event as an immutable data value, with channel, user, message and
 * reaction fields, compared and copied field by field.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMessage
import vet.inpulse.chat.models.ChatReaction
import vet.inpulse.chat.models.ChatUser

/**
 * All ten properties override inherited members; only channelLastMessageAt may be null.
 */
public data class ReactionUpdateEvent(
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
