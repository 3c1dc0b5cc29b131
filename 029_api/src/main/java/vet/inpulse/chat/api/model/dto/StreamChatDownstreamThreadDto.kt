package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * A thread: its parent message, the latest replies and who takes part.
 */
@Serializable
data class StreamChatDownstreamThreadDto(
    val channel_cid: String,
    val parent_message_id: String,
    val parent_message: StreamChatDownstreamMessageDto? = null,
    val title: String? = null,
    val reply_count: Int = 0,
    val participant_count: Int = 0,
    val thread_participants: List<StreamChatDownstreamThreadParticipantDto> = emptyList(),
    val latest_replies: List<StreamChatDownstreamMessageDto> = emptyList(),
    val created_at: String? = null,
    val updated_at: String? = null,
    val last_message_at: String? = null,
)
