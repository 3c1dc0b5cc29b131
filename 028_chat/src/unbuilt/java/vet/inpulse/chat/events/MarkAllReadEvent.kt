package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/**
 * User marked all channels as read.
 */
data class MarkAllReadEvent(
    override val type: String = "",
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val user: ChatUser,
    override val totalUnreadCount: Int = 0,
    override val unreadChannels: Int = 0,
) : ChatEvent(), UserEvent, HasUnreadCounts
