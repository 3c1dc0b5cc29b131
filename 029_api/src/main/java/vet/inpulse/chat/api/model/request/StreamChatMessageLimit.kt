/*
 * Holds an offset and a limit as one serializable request value.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatMessageLimit(
    val offset: Int,
    val limit: Int
)
