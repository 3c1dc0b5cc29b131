package vet.inpulse.chat.api.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto

/**
 * Marks a channel read up to messageId for the given user.
 */
@Serializable
data class StreamChatMarkReadRequest(
    @SerialName("message_id")
    val messageId: String,
    val user: StreamChatUpstreamUserDto? = null,
    @SerialName("user_id")
    val userId: String? = null,
)
