package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMember
import vet.inpulse.chat.models.ChatUser

/**
 * Member removed from channel event.
 */
data class MemberRemovedEvent(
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
