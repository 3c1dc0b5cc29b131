/*
 * Shows a confirmation dialog asking whether to finish the analysis, with a filled button to save
 * and finish and a text button to discard changes. It holds no state: each button and any
 * dismissal only call the matching callback, so the caller decides what saving, discarding or
 * closing does.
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
import zalnenex.app.generated.resources.discard_changes_action
import zalnenex.app.generated.resources.finish_analysis_question
import zalnenex.app.generated.resources.save_and_finish_analysis_action
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

@Composable
fun FinishAndCloseAnalysisDialog(
    onDismissRequest: () -> Unit,
    onDiscardChangesRequest: () -> Unit,
    onSaveAndFinishAnalysisRequest: () -> Unit
) {
    // Platform default width is switched off next to an explicit 530 dp width, and supportContent
    // is an empty lambda, so no body content is passed.
    ConfirmDialog(
        title = stringResource(Res.string.finish_analysis_question),
        dialogWidth = 530.dp,
        usePlatformDefaultWidth = false,
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = onSaveAndFinishAnalysisRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                // Primary container colors make saving the emphasized action.
                Text(stringResource(Res.string.save_and_finish_analysis_action))
            }
        },
        discardChangesButton = {
            TextButton(
                onClick = onDiscardChangesRequest,
            ) {
                // Discarding uses a lower-emphasis text button.
                Text(stringResource(Res.string.discard_changes_action))
            }
        },
        supportContent = {},
    )
}
