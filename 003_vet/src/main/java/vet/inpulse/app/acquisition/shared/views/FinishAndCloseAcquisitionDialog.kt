/*
 * Shows a confirmation dialog for finishing an acquisition on top of the shared ConfirmDialog,
 * whose single confirm button, tinted with the error container colours, calls
 * onFinishAcquisitionRequest directly.
 */
package vet.inpulse.app.acquisition.shared.views

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.finish_acquisition
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

/**
 * The dialog holds no state of its own, so whoever composes it decides when it appears and must
 * remove it in response to either callback.
 */
@Composable
fun FinishAndCloseAcquisitionDialog(
    onDismissRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
) {
    // Only the confirm button is passed in; closing without finishing goes through onDismissRequest.
    ConfirmDialog(
        title = stringResource(Res.string.finish_acquisition),
        confirmButton = {
            Button(
                onClick = onFinishAcquisitionRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                )
            ) {
                // The same string resource is used for both the dialog title and the button label.
                Text(stringResource(Res.string.finish_acquisition), textAlign = TextAlign.Center)
            }
        },
        onDismissRequest = onDismissRequest
    )
}
