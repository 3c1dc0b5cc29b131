package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamReactionDto

/**
 * One page of the reactions of a message.
 */
@Serializable
data class StreamChatGetReactionsResponse(
    val duration: String? = null,
    val reactions: List<StreamChatDownstreamReactionDto> = emptyList(),
)
