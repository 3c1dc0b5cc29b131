package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamUserDto

/**
 * Stream Chat 토큰 발급 응답 DTO
 */
@Serializable
data class StreamChatTokenResponse(
    val user: StreamChatDownstreamUserDto,
    val access_token: String,
    val duration: String?,
)
