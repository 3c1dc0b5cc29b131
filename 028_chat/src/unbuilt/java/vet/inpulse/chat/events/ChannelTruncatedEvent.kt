package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatChannel
import vet.inpulse.chat.models.ChatMessage
import vet.inpulse.chat.models.ChatUser

/** Fires when messages in a channel are truncated. */
data class ChannelTruncatedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channel: ChatChannel,
    override val channelLastMessageAt: Instant?,
    val user: ChatUser?,
    val message: ChatMessage?,
) : CidEvent(), HasChannel
