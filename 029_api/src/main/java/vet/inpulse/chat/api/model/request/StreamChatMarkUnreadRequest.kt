package vet.inpulse.chat.api.model.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Marks a channel unread from messageId on for the given user.
 */
@Serializable
data class StreamChatMarkUnreadRequest(
    @SerialName("message_id")
    val messageId: String,
    @SerialName("user_id")
    val userId: String? = null,
)
