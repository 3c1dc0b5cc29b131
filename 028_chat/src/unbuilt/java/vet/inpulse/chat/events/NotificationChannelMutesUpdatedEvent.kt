/*
 * Holds a notification that channel mutes changed, carrying the user as me for HasOwnUser.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

public data class NotificationChannelMutesUpdatedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val me: ChatUser,
) : ChatEvent(), HasOwnUser
