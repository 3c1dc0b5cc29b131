/*
 * Serializable response holding a list of channels and a duration string.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatQueryChannelsResponse(
    val channels: List<StreamChatChannelResponse>,
    val duration: String,
)
