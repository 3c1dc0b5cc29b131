package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamThreadDto

/**
 * The thread started by one message.
 */
@Serializable
data class StreamChatGetThreadResponse(
    val duration: String? = null,
    val thread: StreamChatDownstreamThreadDto,
)
