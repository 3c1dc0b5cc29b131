package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/**
 * Emitted when a user is banned from a channel.
 *
 * @property expiration Ban expiration timestamp, if any.
 * @property shadow `true` when the ban is a shadow ban.
 */
data class ChannelUserBannedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val channelLastMessageAt: Instant?,
    val expiration: Instant?,
    val shadow: Boolean,
) : CidEvent(), UserEvent
