package vet.inpulse.chat.events

import kotlin.time.Instant

import vet.inpulse.chat.models.ChatChannel

/**
 * Notification that a channel was truncated.
 * totalUnreadCount and unreadChannels carry the unread counts.
 */
data class NotificationChannelTruncatedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channel: ChatChannel,
    override val totalUnreadCount: Int = 0,
    override val unreadChannels: Int = 0,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), HasChannel, HasUnreadCounts
