package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/** Fires when a channel is hidden for a user. */
data class ChannelHiddenEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val channelLastMessageAt: Instant?,
    val clearHistory: Boolean,
) : CidEvent(), UserEvent
