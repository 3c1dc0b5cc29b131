/*
 * Stateless form. Every value comes from the caller, and every action is reported through a
 * callback. The field shows an error when emailErrorMessage is non-null. The send button follows
 * canSendInvite. isLoading adds a spinner and disables the cancel buttons. The pending section is
 * drawn only when the list is non-empty.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.pending
import zalnenex.app.generated.resources.send_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.ErrorMessage

/**
 * Email field with a send button above the list of invites still pending; each pending email can
 * be cancelled. The state lives with the caller, this view only reports the user's actions.
 */
@Composable
fun InviteUserWithPendingInvitesView(
    modifier: Modifier = Modifier,
    inviteTitleText: String,
    inviteDescriptionText: String,
    emailErrorMessage: ErrorMessage?,
    canSendInvite: Boolean,
    isLoading: Boolean,
    pendingInvites: List<String>,
    email: String,
    onEmailChange: (String) -> Unit,
    onSendInvite: () -> Unit,
    onCancel: (String) -> Unit,
) {
    // The column scrolls by itself, so its parent must give it a bounded height. Inside another
    // vertical scroller, Compose rejects the infinite height constraint.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = inviteTitleText, style = MaterialTheme.typography.titleMedium)
        Text(text = inviteDescriptionText, style = MaterialTheme.typography.bodyMedium)

        // supportingText is null when there is no error, so the field reserves no space for it.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = email,
            onValueChange = onEmailChange,
            label = { Text(stringResource(Res.string.email_text)) },
            isError = emailErrorMessage != null,
            supportingText = emailErrorMessage?.let { { Text(it.text) } },
            singleLine = true,
        )

        // With End arrangement, the spinner appears just left of the send button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            // This view does not disable the button while loading on its own. It relies on the
            // caller's canSendInvite, which in InviteCardiologistToTelemedicineViewModel already
            // includes not loading.
            Button(onClick = onSendInvite, enabled = canSendInvite) {
                Text(stringResource(Res.string.send_text))
            }
        }

        // With no pending invites, both the divider and the "pending" heading are left out.
        if (pendingInvites.isNotEmpty()) {
            HorizontalDivider()
            Text(text = stringResource(Res.string.pending), style = MaterialTheme.typography.titleSmall)
            // onCancel receives the email text, not an id. A caller that cancels by id, as
            // InviteCardiologistToTelemedicineViewModel.cancelInvite does, must map the email back
            // to its invite. Duplicate emails produce two rows that report the same string.
            pendingInvites.forEach { invitedEmail ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = invitedEmail, style = MaterialTheme.typography.bodyMedium)
                    // While isLoading is true, no cancel can start.
                    IconButton(onClick = { onCancel(invitedEmail) }, enabled = !isLoading) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
        }
    }
}
