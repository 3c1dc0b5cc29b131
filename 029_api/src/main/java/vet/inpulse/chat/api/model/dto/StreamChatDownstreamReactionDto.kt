package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * A reaction as the server returns it; user is absent when the server leaves it out.
 */
@Serializable
data class StreamChatDownstreamReactionDto(
    val message_id: String,
    val type: String,
    val score: Int = 1,
    val user_id: String? = null,
    val user: StreamChatDownstreamUserDto? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
