/*
 * Holds one search hit, which wraps a single downstream message DTO and is read or written through
 * kotlinx.serialization.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto

@Serializable
data class StreamChatSearchResults(
        val message: StreamChatDownstreamMessageDto,
)
