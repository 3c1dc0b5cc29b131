package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * A reaction sent to the server; score defaults to 1.
 */
@Serializable
data class StreamChatUpstreamReactionDto(
    val type: String,
    val score: Int = 1,
    val user_id: String? = null,
)
