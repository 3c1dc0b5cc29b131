/*
 * Shows a confirmation dialog that lets the user close anyway or back out. The caller decides what
 * each choice does, and the dialog only forwards the taps through the two callbacks.
 */
package vet.inpulse.app.lifecycle

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm_close_anyway
import zalnenex.app.generated.resources.confirm_close_message
import zalnenex.app.generated.resources.confirm_close_title
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

/**
 * onDismiss is handed to ConfirmDialog as its dismiss-request handler. This dialog adds no
 * separate cancel button, so backing out depends on that dismiss path.
 */
@Composable
fun BlockingWorkDialog(
    onCloseAnyway: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button is tinted with the theme's error color. The title, message and button
    // label all come from string resources, so they are localized.
    ConfirmDialog(
        text = stringResource(Res.string.confirm_close_message),
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onCloseAnyway,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                ),
                content = { Text(stringResource(Res.string.confirm_close_anyway)) }
            )
        },
        title = { Text(stringResource(Res.string.confirm_close_title)) },
    )
}
