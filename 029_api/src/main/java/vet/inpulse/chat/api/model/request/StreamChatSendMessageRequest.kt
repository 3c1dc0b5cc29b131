/*
 * Wraps one upstream message DTO in a serializable request, under the single key message.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamMessageDto

@Serializable
data class StreamChatSendMessageRequest(
    val message: StreamChatUpstreamMessageDto,
)
