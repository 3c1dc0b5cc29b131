/*
 * Serializable holder of a user, their last-read time as a string, and their unread message count.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatUpstreamUserReadDto(
    val user: StreamChatUpstreamUserDto,
    val last_read: String,
    val unread_messages: Int,
)
