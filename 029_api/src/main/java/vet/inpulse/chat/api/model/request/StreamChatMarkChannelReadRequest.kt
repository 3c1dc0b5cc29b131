/*
 * Serializable request body whose snake_case property names are used as the JSON keys, pairing a
 * string map with user data.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto

@Serializable
data class StreamChatMarkChannelReadRequest(
    val read_by_channel: Map<String, String>,
    val user: StreamChatUpstreamUserDto,
    val user_id: String,
)
