package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamReactionDto

/**
 * Stream Chat API 반응 전송 응답
 */
@Serializable
data class StreamChatSendReactionResponse(
    /**
     * 전송된 반응 정보
     */
    val reaction: StreamChatDownstreamReactionDto,
)
