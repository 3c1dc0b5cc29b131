package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.error_invalid_permission_type
import zalnenex.app.generated.resources.error_loading_cardiologists
import zalnenex.app.generated.resources.error_telemedicine_center_not_found
import zalnenex.app.generated.resources.error_user_last_admin
import zalnenex.app.generated.resources.error_user_not_found
import zalnenex.app.generated.resources.error_user_not_in_center
import zalnenex.app.generated.resources.not_a_admin
import zalnenex.app.generated.resources.permission_updated_successfully
import zalnenex.app.generated.resources.success_user_removed

import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailNotification

/**
 * Confirmation card for removing a user from a telemedicine center. The caller owns the title and
 * confirm label, so the same card fits any removal wording. Cancel always shows the localized
 * cancel string.
 */
@Composable
fun RemoveUserFromTelemedConfirmationView(
    modifier: Modifier = Modifier,
    title: String,
    buttonTitle: String,
    onCancelRemoveUserRequest: () -> Unit,
    onConfirmRemoveUserRequest: () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = title)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel is placed before confirm so the filled Button, the destructive action,
                // stays rightmost against the End arrangement.
                TextButton(
                    onClick = onCancelRemoveUserRequest
                ) {
                    Text(stringResource(Res.string.cancel))
                }
                // Row has no spacedBy, so this spacer is the only gap between the two buttons; the
                // Column's 8.dp spacing applies vertically only.
                Spacer(Modifier.width(8.dp))
                // Both callbacks are invoked as given; dismissing the card is left to the caller.
                Button(
                    onClick = onConfirmRemoveUserRequest
                ) {
                    Text(buttonTitle)
                }
            }
        }
    }
}

/**
 * Suspends because getString loads the localized text from compose resources at call time, so it
 * must run from a coroutine, not during composition. The when has no else branch, so a new
 * notification without a mapping here is a compile error.
 */
suspend fun TelemedicineCardiologistDetailNotification.getMessage(): String =
    getString(
        when (this) {
            TelemedicineCardiologistDetailNotification.PermissionUpdated -> Res.string.permission_updated_successfully
            TelemedicineCardiologistDetailNotification.CardiologistRemoved -> Res.string.success_user_removed
            // The not_a_admin key is used as it stands; renaming it means regenerating the Res
            // accessors.
            TelemedicineCardiologistDetailNotification.NotAnAdmin -> Res.string.not_a_admin
            TelemedicineCardiologistDetailNotification.LastAdmin -> Res.string.error_user_last_admin
            TelemedicineCardiologistDetailNotification.InvalidPermission -> Res.string.error_invalid_permission_type
            TelemedicineCardiologistDetailNotification.FailedToLoad -> Res.string.error_loading_cardiologists
            TelemedicineCardiologistDetailNotification.CenterNotFound -> Res.string.error_telemedicine_center_not_found
            TelemedicineCardiologistDetailNotification.UserNotInCenter -> Res.string.error_user_not_in_center
            TelemedicineCardiologistDetailNotification.CardiologistNotFound -> Res.string.error_user_not_found
        }
    )
