/*
 * Holds one chat channel record decoded with kotlinx.serialization, nesting message, member and
 * creator DTOs and keeping timestamps as nullable raw strings.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatUpstreamChannelDto(
    val cid: String,
    val id: String,
    val type: String,
    val name: String,
    val image: String,
    val frozen: Boolean,
    val last_message_at: String?,
    val created_at: String?,
    val deleted_at: String?,
    val updated_at: String?,
    val member_count: Int,
    val messages: List<StreamChatUpstreamMessageDto>,
    val members: List<StreamChatUpstreamMemberDto>,
    val created_by: StreamChatUpstreamUserDto,
    val team: String,
    val cooldown: Int
)
