/*
 * Renders a stateless ConfirmDialog that asks the user to confirm closing, showing a warning icon
 * and one error-colored close button. The caller controls when the dialog is shown: onCloseAnyway
 * runs when that button is clicked, and onDismiss is passed through as the dialog's dismiss
 * request.
 */
package vet.inpulse.app.lifecycle

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.confirm_close_message
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

@Composable
internal fun BlockingWorkDialog(
    onCloseAnyway: () -> Unit,
    onDismiss: () -> Unit,
) {
    ConfirmDialog(
        title = stringResource(Res.string.confirm_close_message),
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onCloseAnyway,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                Text(stringResource(Res.string.close))
            }
        },
        // The dismiss path comes from ConfirmDialog's cancel button, so no second choice is shown.
        discardChangesButton = {},
        supportContent = {
            Icon(Icons.Filled.Warning, contentDescription = null)
        },
    )
}
