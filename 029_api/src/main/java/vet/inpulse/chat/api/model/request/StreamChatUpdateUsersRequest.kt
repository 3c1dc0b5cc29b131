/*
 * Serializable body holding upstream user dtos in a string-keyed map under the users key.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto

@Serializable
data class StreamChatUpdateUsersRequest(
	val users: Map<String, StreamChatUpstreamUserDto>,
)
