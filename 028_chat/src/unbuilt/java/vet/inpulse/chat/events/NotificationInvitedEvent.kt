/*
 * Immutable event value usable as a CidEvent, UserEvent and HasMember; it does not implement
 * HasChannel, so it carries channel identifiers but no channel object.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatMember
import vet.inpulse.chat.models.ChatUser

/**
 * All nine properties override supertype members, and only channelLastMessageAt may be null.
 */
data class NotificationInvitedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val user: ChatUser,
    override val member: ChatMember,
    override val channelLastMessageAt: Instant?,
) : CidEvent(), UserEvent, HasMember
