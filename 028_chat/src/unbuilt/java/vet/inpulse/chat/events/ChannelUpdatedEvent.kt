package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatChannel
import vet.inpulse.chat.models.ChatMessage

/**
 * Emitted when a channel is updated.
 *
 * @property message Message attached to the update, if any.
 */
data class ChannelUpdatedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channel: ChatChannel,
    override val channelLastMessageAt: Instant?,
    val message: ChatMessage?,
) : CidEvent(), HasChannel
