/*
 * Serializable record of a user's channel mute with timestamps; the channel may be null and a
 * missing expires decodes as null.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatChannelMute(
    val channel: StreamChatDownstreamChannelDto?,
    val created_at: String,
    val expires: String? = null,
    val updated_at: String,
    val user: StreamChatDownstreamUserDto
)
