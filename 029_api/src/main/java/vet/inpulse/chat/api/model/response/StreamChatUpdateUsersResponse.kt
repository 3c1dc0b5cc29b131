/*
 * Response model that kotlinx.serialization handles, holding a map from string keys to
 * StreamChatDownstreamUserDto values.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamUserDto

@Serializable
data class StreamChatUpdateUsersResponse(
    val users: Map<String, StreamChatDownstreamUserDto>
)
