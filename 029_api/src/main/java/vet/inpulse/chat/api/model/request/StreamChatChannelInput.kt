package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

/**
 * Channel fields sent with a channel query, used when the query also creates or updates the
 * channel. Null fields are left out unless encodeDefaults is on.
 */
@Serializable
data class StreamChatChannelInput(
    val name: String? = null,
    val members: List<String>? = null,
    val team: String? = null,
    val created_by_id: String? = null,
)
