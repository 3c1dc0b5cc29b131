package vet.inpulse.chat.events

import kotlin.time.Instant

import vet.inpulse.chat.models.ChatChannel
import vet.inpulse.chat.models.ChatMember
import vet.inpulse.chat.models.ChatUser

/**
 * Notification that a user accepted an invitation.
 */
data class NotificationInviteAcceptedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val member: ChatMember,
    override val channel: ChatChannel,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), UserEvent, HasMember, HasChannel
