/*
 * Shows the organisation's notification settings: a form for adding an email address that receives
 * telemedicine reports, and a row for each email already registered. Neither composable keeps any
 * state of its own. The caller supplies the email text, error, loading and permission flags, and
 * receives typed text, add requests and delete requests through callbacks. The typed value only
 * changes on screen once the caller passes the updated string back in as
 * `emailToReceiveNotification`.
 */
package vet.inpulse.app.root.views.orgDashboard.notification

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.register_action
import zalnenex.app.generated.resources.sending_text
import zalnenex.app.generated.resources.telemedicine_report_description
import zalnenex.app.generated.resources.telemedicine_report_notification
import zalnenex.app.generated.resources.only_admin_can_perform_this_action
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * The text field is disabled while `isLoading` is true. The button's enabled state depends only on
 * `canSendInvite`, so the caller decides whether the button can be pressed during a send.
 */
@Composable
fun OrgNotificationView(
    modifier: Modifier = Modifier,
    errorMessage: ErrorMessage?,
    canSendInvite: Boolean,
    isLoading: Boolean,
    emailToReceiveNotification: String,
    onEmailChanged: (String) -> Unit,
    onAddEmailNotificationRequest: () -> Unit,
) {
    // Starts 8dp in from the leading edge, with 8dp between the title, the description and the
    // input row.
    Column(
        modifier = modifier.padding(start = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(Res.string.telemedicine_report_notification),
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            text = stringResource(Res.string.telemedicine_report_description),
            style = MaterialTheme.typography.bodyLarge
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` makes the field take whatever width is left after the button has
            // measured its content. This keeps the button visible next to a field that would
            // otherwise fill the whole row.
            CustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                value = emailToReceiveNotification,
                label = stringResource(Res.string.email_text),
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                ),
                errorMessage = errorMessage,
                enabled = !isLoading,
                onValueChangeRequest = onEmailChanged
            )
            // The click carries no argument, so the caller must read the email from the state it
            // already holds.
            Button(
                onClick = onAddEmailNotificationRequest,
                enabled = canSendInvite
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While loading, an 18dp spinner replaces the send icon. It uses `onPrimary`
                    // so it matches the button's content colour.
                    if (isLoading) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    ) else Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = null
                    )

                    // Shows the sending text plus "..." while loading, and the register action
                    // text otherwise.
                    Text(if (isLoading) stringResource(Res.string.sending_text) + "..." else stringResource(Res.string.register_action))
                }
            }
        }
    }
}

/**
 * Renders one registered email. The delete button is active only when `canEdit` is true.
 */
@Composable
fun RegisteredEmailItemView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    registeredEmail: String,
    onDelete: () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.Email,
            contentDescription = null
        )
        Text(
            text = registeredEmail,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The weighted spacer takes up the free width, which pushes the delete control to the
        // trailing edge.
        Spacer(Modifier.weight(1f))

        // Animates between the editable and read-only states whenever `canEdit` changes. The
        // lambda's `canEdit` is the state being drawn, which can differ from the outer value while
        // a transition runs.
        AnimatedContent(
            targetState = canEdit
        ) { canEdit ->
            if (canEdit) {
                IconButton(
                    onClick = onDelete,
                    content = {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = null
                        )
                    }
                )
            } else {
                // Non-admins see the delete action disabled, with a tooltip explaining why
                InpTooltipView(
                    contentDescription = stringResource(Res.string.only_admin_can_perform_this_action)
                ) {
                    // `onDelete` is still passed in, but `enabled = false` stops clicks from
                    // invoking it, so deleting is impossible on this path.
                    IconButton(
                        onClick = onDelete,
                        enabled = false
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = null
                        )
                    }
                }
            }
        }
    }
}
