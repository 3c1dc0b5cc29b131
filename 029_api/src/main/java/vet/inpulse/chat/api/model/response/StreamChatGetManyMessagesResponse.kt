/*
 * Serializable reply pairing a duration string with a list of downstream message DTOs, both
 * required when decoded through kotlinx.serialization.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto

@Serializable
data class StreamChatGetManyMessagesResponse(
    val duration: String,
    val messages: List<StreamChatDownstreamMessageDto>
)
