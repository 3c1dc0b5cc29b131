/*
 * Models a channel's last message as one of two cases sharing text and send time: Mine also
 * carries a message status, and Other carries a user name.
 */
package vet.inpulse.chat.client.models

import kotlin.time.Instant

sealed class StreamChatLastMessage(
    open val text: String, open val sentAt: Instant,
) {
    data class Mine(
        override val text: String,
        override val sentAt: Instant,
        val status: StreamChatMessageStatus,
    ) : StreamChatLastMessage(text, sentAt)

    data class Other(
        override val text: String,
        override val sentAt: Instant,
        val userName: String,
    ) : StreamChatLastMessage(text, sentAt)
}
