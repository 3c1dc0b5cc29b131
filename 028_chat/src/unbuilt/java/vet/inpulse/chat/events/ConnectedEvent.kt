/*
 * Chat event carrying the connected user as the HasOwnUser `me` property plus a connection
 * identifier; here rawCreatedAt is a non-null String, unlike ConnectingEvent.
 */
package vet.inpulse.chat.events

import kotlin.time.Instant
import vet.inpulse.chat.models.ChatUser

data class ConnectedEvent(
    override val type: String,
    override val createdAt: Instant,
    override val rawCreatedAt: String,
    override val me: ChatUser,
    val connectionId: String
) : ChatEvent(), HasOwnUser
