/*
 * Renders the inner content of one chat message bubble inside a FlowRow. A column stacks an
 * optional bold author label above the clickable message body, and a bottom-aligned row follows
 * with an edit marker, the sent time and, for the viewer's own messages, an animated status slot.
 * The constructor captures the theme, the message, ownership, the label flag, the author callback
 * and a status State. invoke is an extension on FlowRowScope, so it must be called from inside a
 * FlowRow for align(Alignment.Bottom) to apply. Reading status.value during composition makes the
 * status slot recompose whenever that State changes.
 */
package vet.inpulse.app.chat.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vet.inpulse.app.chat.screen.ChatMessageStatus
import vet.inpulse.app.util.formatTime
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatMessageStatus

internal class ChatItemBubbleContent(
    private val isDarkTheme: Boolean,
    private val messageItem: StreamChatMessage,
    private val mgnIsMine: Boolean,
    private val shouldShowUserName: Boolean,
    private val authorClicked: (userId: String) -> Unit,
    private val status: State<ChatMessageStatus>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        // with(messageItem) lets userName, email, fromId, deletedAt, sentAt and isEdited resolve
        // on the message, and this@with passes that same message onward.
        with(messageItem) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (shouldShowUserName) {
                    // Display name falls back from user name to e-mail to sender id
                    Text(
                        text = when {
                            // Comparing isNotBlank() against true treats null and blank names
                            // alike, so either one falls through to the e-mail branch; the !! is
                            // reached only after that check.
                            userName?.isNotBlank() == true -> userName!!
                            email.isNullOrBlank().not() -> email!!
                            else -> fromId
                        },
                        color = Color.White,
                        style = TextStyle(
                            fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                            fontWeight = FontWeight.Bold,
                            fontStyle = MaterialTheme.typography.bodyMedium.fontStyle
                        )
                    )
                }
                // ClickableMessage receives authorClicked unchanged, so author taps in the body
                // reach the caller's callback.
                ClickableMessage(
                    messageItem = this@with,
                    mgnIsMine = mgnIsMine,
                    onAuthorClicked = authorClicked
                )
            }
            // Ownership changes the colour only in light theme and only once the message is no
            // longer Sending: own messages get black at 50% alpha, others white at 50%. In dark
            // theme, or while Sending, the ambient content colour at 50% is used.
            val sentAtTextColor = when {
                isDarkTheme.not() &&
                        messageItem.status != StreamChatMessageStatus.Sending && mgnIsMine ->
                    Color.Black.copy(alpha = 0.5f)

                isDarkTheme.not() &&
                        messageItem.status != StreamChatMessageStatus.Sending && mgnIsMine.not() ->
                    Color.White.copy(alpha = 0.5f)

                else -> LocalContentColor.current.copy(alpha = 0.5f)
            }
            Row(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .align(Alignment.Bottom),
                horizontalArrangement = Arrangement.spacedBy(
                    space = 4.dp,
                    alignment = Alignment.End
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pencil appears only for edited messages that are not deleted, and its tint
                // is fixed white regardless of sentAtTextColor.
                if (deletedAt == null && isEdited()) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color.White.copy(alpha = 0.5f)
                    )
                }
                Text(
                    text = formatTime(sentAt),
                    modifier = Modifier,
                    color = sentAtTextColor,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall
                )
                if (mgnIsMine) {
                    AnimatedContent(
                        targetState = this@ChatItemBubbleContent.status.value
                    ) {
                    }
                }
            }
        }
    }
}
