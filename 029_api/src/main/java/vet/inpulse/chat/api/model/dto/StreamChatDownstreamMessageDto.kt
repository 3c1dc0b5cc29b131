/*
 * Holds a chat message decoded by kotlinx.serialization, nesting attachment, reaction and user
 * DTOs and, recursively, a quoted message of the same type.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Property names match the JSON keys exactly, so renaming one changes the wire format. Properties
 * without a default must be present or decoding throws, while defaulted ones may be absent.
 * Timestamps stay raw strings and are not parsed here.
 */
@Serializable
data class StreamChatDownstreamMessageDto(
    val attachments: List<StreamChatAttachmentDto>,
    val cid: String,
    val created_at: String,
    val deleted_at: String? = null,
    val deleted_reply_count: Int,
    val html: String,
    val id: String,
    val latest_reactions: List<StreamChatDownstreamReactionDto>,
    val mentioned_users: List<StreamChatDownstreamUserDto>,
    val message_text_updated_at: String? = null,
    val own_reactions: List<StreamChatDownstreamReactionDto>? = null,
    val parent_id: String? = null,
    val pinned: Boolean = false,
    val quoted_message: StreamChatDownstreamMessageDto? = null,
    val quoted_message_id: String? = null,
    val reaction_counts: Map<String, Int>? = null,
    val reaction_groups: Map<String, StreamChatDownstreamReactionGroupDto>? = null,
    val reaction_scores: Map<String, Int>? = null,
    val reply_count: Int,
    val resctricted_visibility: List<String>? = null,
    val shadowed: Boolean = false,
    val show_in_channel: Boolean = false,
    val silent: Boolean,
    val text: String,
    val thread_participants: List<StreamChatDownstreamUserDto> = emptyList(),
    val type: String,
    val updated_at: String,
    val user: StreamChatDownstreamUserDto,
)
