package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatChannel
import vet.inpulse.chat.models.ChatMessage
import vet.inpulse.chat.models.ChatUser

/**
 * Emitted when a channel is updated by a user.
 *
 * @property message Message attached to the update, if any.
 */
data class ChannelUpdatedByUserEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val channel: ChatChannel,
    override val channelLastMessageAt: Instant?,
    val message: ChatMessage?,
) : CidEvent(), UserEvent, HasChannel
