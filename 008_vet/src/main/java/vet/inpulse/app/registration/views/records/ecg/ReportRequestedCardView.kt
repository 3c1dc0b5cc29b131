/*
 * Shows a card telling the user that their report has been requested, with the telemedicine
 * center's name, a cancel action and a chat action. The card holds no state of its own. The caller
 * passes the unread flag and both callbacks, and each recomposition with a new flag value drives
 * the chat area's animation. The preview renders the card with placeholder values.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.message
import zalnenex.app.generated.resources.open_chat
import zalnenex.app.generated.resources.telemedicine_center
import zalnenex.app.generated.resources.your_report_has_been_requested
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The modifier has no default, so every caller must pass one. It is applied only to the outer
 * card, while the inner layout sets its own width and padding.
 */
@Composable
fun ReportRequestedCardView(
    modifier: Modifier,
    telemedicineCenter: String,
    hasUnreadMessages: Boolean,
    onCancelRequest: () -> Unit,
    onOpenChatRequest: () -> Unit
) {

    val density = LocalDensity.current

    ElevatedCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Arrangement.spacedBy with CenterHorizontally keeps an 8dp gap between the icon and
            // the title and centers the pair as a group across the full width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                // A null contentDescription means accessibility services skip this icon, so the
                // title text beside it carries the meaning.
                Icon(
                    Icons.Default.PendingActions, null
                )
                Text(
                    stringResource(Res.string.your_report_has_been_requested),
                    style = MaterialTheme.typography.titleLarge
                )
            }

            Spacer(Modifier.height(8.dp))

            Text(
                text = stringResource(Res.string.telemedicine_center),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // With maxLines = 1 and Ellipsis, a long center name stays on a single line and is cut
            // with an ellipsis rather than pushing the buttons down.
            Text(
                text = telemedicineCenter,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Arrangement.End pushes both actions to the right edge, with cancel placed before the
            // chat control.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The end padding gives an 8dp gap between this button and the animated chat area.
                TextButton(
                    onClick = onCancelRequest,
                    modifier = Modifier.padding(end = 8.dp)
                ) {
                    Text("Отменить")
                }

                // When hasUnreadMessages flips, AnimatedContent runs its default transition
                // between two versions of this row. The lambda parameter is the state that each
                // version draws, so during the switch the outgoing row keeps the old value.
                AnimatedContent(targetState = hasUnreadMessages) {
                        hasNewMessage ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Анимация иконки
                        AnimatedVisibility(
                            visible = hasNewMessage,
                            enter = slideInVertically(
                                initialOffsetY = { fullHeight -> -fullHeight },
                                animationSpec = spring(
                                    stiffness = Spring.StiffnessLow,
                                    visibilityThreshold = IntOffset.VisibilityThreshold
                                )
                            ) + fadeIn(animationSpec = tween(durationMillis = 300)) + scaleIn(
                                animationSpec = tween(durationMillis = 500),
                                initialScale = 0.8f
                            ),
                            exit = slideOutVertically(
                                targetOffsetY = { fullHeight -> fullHeight },
                                animationSpec = spring(
                                    stiffness = Spring.StiffnessLow,
                                    visibilityThreshold = IntOffset.VisibilityThreshold
                                )
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Default.PendingActions,
                                contentDescription = null
                            )
                        }

                        // Both branches call onOpenChatRequest. Only the label changes: open_chat
                        // when there are unread messages, message otherwise.
                        if (hasNewMessage) {
                            Button(onClick = onOpenChatRequest) {
                                Text(stringResource(Res.string.open_chat))
                            }
                        } else {
                            Button(onClick = onOpenChatRequest) {
                                Text(stringResource(Res.string.message))
                            }
                        }
                    }
                }

            }
        }
    }
}

/**
 * The preview passes hasUnreadMessages = false, so it shows the message label without the animated
 * icon, and both callbacks do nothing.
 */
@Preview
@Composable
fun ReportRequestedCardViewPreview() {
    MaterialTheme {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // fillMaxWidth(1.0f) makes the card span the whole width inside the column's 16dp
            // padding.
            ReportRequestedCardView(
                modifier = Modifier
                    .fillMaxWidth(1.0f),

                telemedicineCenter = "Sample Center",
                hasUnreadMessages = false,

                onCancelRequest = {},
                onOpenChatRequest = {}
            )
        }
    }
}
