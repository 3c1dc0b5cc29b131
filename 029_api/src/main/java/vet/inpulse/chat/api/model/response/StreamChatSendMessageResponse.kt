/*
 * Models a send-message reply, with the duration kept as a string alongside the returned
 * downstream message.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto

@Serializable
data class StreamChatSendMessageResponse(
        val duration: String,
        val message: StreamChatDownstreamMessageDto,
)
