package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatChannel
import vet.inpulse.chat.models.ChatUser

/** Fires when a channel is deleted. */
data class ChannelDeletedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channel: ChatChannel,
    override val channelLastMessageAt: Instant?,
    val user: ChatUser?,
) : CidEvent(), HasChannel
