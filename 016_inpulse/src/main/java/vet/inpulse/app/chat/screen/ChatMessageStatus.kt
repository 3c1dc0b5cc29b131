/*
 * Maps each chat message delivery state to a localized tooltip string resource and a composable
 * icon lambda, which must be invoked inside a composition and carries a fixed English
 * accessibility label.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.read_text
import zalnenex.app.generated.resources.received
import zalnenex.app.generated.resources.sending_text
import zalnenex.app.generated.resources.sent_text
import org.jetbrains.compose.resources.StringResource

/**
 * enum class that describes the chat message status
 */
enum class ChatMessageStatus(val tooltipDescription: StringResource, val icon: @Composable (() -> Unit)){
    /**
     * Shows an outlined bubble while sending, and READ shows the filled version of the same
     * bubble.
     */
    SENDING(Res.string.sending_text, { Icon(Icons.Outlined.ChatBubbleOutline, "Sending") }),
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts.
     */
    SENT(Res.string.sent_text, { Icon(Icons.AutoMirrored.Outlined.Chat, "Sent") }),
    /**
     * Uses the filled variant of SENT's icon to tell received apart from sent.
     */
    RECEIVED(Res.string.received, { Icon(Icons.AutoMirrored.Filled.Chat, "Received") }),
    READ(Res.string.read_text, { Icon(Icons.Default.ChatBubble, "Read") }),
    /**
     * Only this state uses a non-bubble icon.
     */
    ERROR(Res.string.error, { Icon(Icons.Default.ErrorOutline, "Error") }),
}
