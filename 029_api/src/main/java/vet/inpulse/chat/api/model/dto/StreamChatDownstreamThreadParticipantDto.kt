/*
 * Serializable record tying a user, and that user's id, to a channel cid.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatDownstreamThreadParticipantDto(
    val channel_cid: String,
    val user: StreamChatDownstreamUserDto,
    val user_id: String
)
