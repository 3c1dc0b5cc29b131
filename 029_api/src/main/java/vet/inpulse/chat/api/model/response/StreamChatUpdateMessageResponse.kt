/*
 * Response model that kotlinx.serialization maps to and from a payload, holding a duration string
 * and one StreamChatDownstreamMessageDto.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto

@Serializable
data class StreamChatUpdateMessageResponse(
    val duration: String,
    val message: StreamChatDownstreamMessageDto
)
