/*
 * Holds one typing-start event as an immutable data value with channel, user and timestamp fields.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

/**
 * parentId is the one property not inherited, and may be null.
 */
public data class TypingStartEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val user: ChatUser,
    override val cid: String,
    override val channelType: String,
    override val channelId: String,
    override val channelLastMessageAt: Instant?,
    val parentId: String?,
) : CidEvent(), UserEvent
