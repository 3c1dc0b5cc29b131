package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMember
import vet.inpulse.chat.models.ChatUser

/**
 * Member added to channel event.
 */
data class MemberAddedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val user: ChatUser,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val member: ChatMember,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), UserEvent, HasMember
