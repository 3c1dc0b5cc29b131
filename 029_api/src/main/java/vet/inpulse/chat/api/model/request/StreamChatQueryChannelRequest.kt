/*
 * Request body for kotlinx serialization; each field is nullable but has no default, so every one
 * must be passed.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatQueryChannelRequest(
    val data: StreamChatChannelInput?,
    val state: Boolean?,
    val messages: StreamChatMessageLimit?
)
