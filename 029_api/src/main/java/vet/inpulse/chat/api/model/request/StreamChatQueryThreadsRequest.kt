/*
 * Holds optional parameters for querying threads, serialized with kotlinx.serialization.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto

/**
 * Property names become the serialized keys unchanged, and every field defaults to null.
 */
@Serializable
data class StreamChatQueryThreadsRequest(
    val limit: Int? = null,
    val member_limit: Int? = null,
    val next: String? = null,
    val participant_limit: Int? = null,
    val prev: String? = null,
    val reply_limit: Int? = null,
    val user: StreamChatUpstreamUserDto? = null,
    val user_id: String? = null
)
