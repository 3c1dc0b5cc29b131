package vet.inpulse.app.chat.views

import androidx.compose.runtime.Composable
import vet.inpulse.app.chat.screen.ChatMessageStatus
import vet.inpulse.chat.client.models.StreamChatMessageStatus

/**
 * The status shown for a message of the chat client, with its icon and tooltip text.
 */
fun toIcon(status: StreamChatMessageStatus): ChatMessageStatus = when (status) {
    // The when has no else, so a new client status stops compiling until it is mapped here.
    StreamChatMessageStatus.Sending -> ChatMessageStatus.SENDING
    StreamChatMessageStatus.Sent -> ChatMessageStatus.SENT
    StreamChatMessageStatus.Received -> ChatMessageStatus.RECEIVED
    StreamChatMessageStatus.Read -> ChatMessageStatus.READ
    StreamChatMessageStatus.Error -> ChatMessageStatus.ERROR
}

/**
 * The icon of this message status.
 */
fun StreamChatMessageStatus.toIcon(): @Composable () -> Unit = toIcon(this).icon
