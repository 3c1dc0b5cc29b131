/*
 * Serializable reply body holding one channel, read and written through kotlinx.serialization.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatDeleteChannelResponse(
    val channel: StreamChatChannelResponse,
)
