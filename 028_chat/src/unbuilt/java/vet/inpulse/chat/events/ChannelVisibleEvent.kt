package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/**
 * System event — channel becomes visible
 */
data class ChannelVisibleEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val channelLastMessageAt: Instant?
) : CidEvent(), UserEvent
