/*
 * Serializable record with creation and update time strings; a missing expires key decodes as
 * null, and user may be null.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatUserMuteResponse(
    val created_at: String,
    val expires: String? = null,
    val updated_at: String,
    val user: StreamChatDownstreamUserDto?,
)
