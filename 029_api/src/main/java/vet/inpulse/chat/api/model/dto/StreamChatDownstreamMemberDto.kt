/*
 * Holds one channel member as received in serialized form: role, status, mute and ban flags,
 * timestamps, and the member's user.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Only banned and shadow_banned default to false when absent; the other properties have no
 * default, so decoding expects them unless the format's settings relax this.
 */
@Serializable
data class StreamChatDownstreamMemberDto(
    val banned: Boolean? = false,
    val channel_role: String?,
    val created_at: String?,
    val notifications_muted: Boolean?,
    val shadow_banned: Boolean? = false,
    val status: String?,
    val updated_at: String?,
    val user: StreamChatDownstreamUserDto
)
