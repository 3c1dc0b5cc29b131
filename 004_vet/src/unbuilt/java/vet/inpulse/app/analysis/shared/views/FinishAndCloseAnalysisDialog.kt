/*
 * Shows a dialog asking whether to finish the analysis, with a save-and-close button and a
 * discard-and-close button. Every outcome goes back to the caller through the three lambdas. The
 * function holds no state, so the caller decides what saving, discarding or dismissing does and
 * when the dialog closes.
 */
package vet.inpulse.app.analysis.shared.views

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.discard_changes_and_close
import zalnenex.app.generated.resources.finish_analysis_question
import zalnenex.app.generated.resources.save_and_close
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

@Composable
fun FinishAndCloseAnalysisDialog(
    onDismissRequest: () -> Unit,
    onDiscardChangesRequest: () -> Unit,
    onSaveAndFinishAnalysisRequest: () -> Unit
) {
    ConfirmDialog(
        title = stringResource(Res.string.finish_analysis_question),
        width = 530.dp,
        false,
        onDismissRequest = onDismissRequest,
        confirmationButton = {
            Button(
                onClick = onSaveAndFinishAnalysisRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text(stringResource(Res.string.save_and_close))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDiscardChangesRequest
            ) {
                Text(stringResource(Res.string.discard_changes_and_close))
            }
        }
    )
}
