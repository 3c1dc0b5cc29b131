/*
 * Models one channel member as a serializable record with its nested user.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Property names serve as JSON keys; banned falls back to false only when its key is absent.
 */
@Serializable
data class StreamChatUpstreamMemberDto(
    val banned: Boolean? = false,
    val channel_role: String?,
    val created_at: String?,
    val notifications_muted: Boolean?,
    val shadow_banned: Boolean?,
    val status: String?,
    val updated_at: String?,
    val user: StreamChatUpstreamUserDto
)
