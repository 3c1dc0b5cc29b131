/*
 * Serializable per-user read state with an unread count; last_read may be null, and
 * last_read_message_id becomes null when its key is absent.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatDownstreamUserReadDto(
    val last_read: String?,
    val unread_messages: Int,
    val user: StreamChatDownstreamUserDto,
    val last_read_message_id: String? = null
)
