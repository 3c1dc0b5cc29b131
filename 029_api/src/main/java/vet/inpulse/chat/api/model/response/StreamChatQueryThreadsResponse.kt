/*
 * Serializable response holding a duration, a list of threads and next and prev strings.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamThreadDto

/**
 * Missing next or prev fields decode as null.
 */
@Serializable
data class StreamChatQueryThreadsResponse(
    val duration: String,
    val next: String? = null,
    val prev: String? = null,
    val threads: List<StreamChatDownstreamThreadDto>,
)
