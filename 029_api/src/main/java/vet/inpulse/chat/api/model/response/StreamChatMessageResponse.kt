package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto

/**
 * One message, as returned when a message is read, updated or deleted.
 */
@Serializable
data class StreamChatMessageResponse(
    val duration: String? = null,
    val message: StreamChatDownstreamMessageDto? = null,
)
