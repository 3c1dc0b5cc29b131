/*
 * Shows a dialog asking whether to finish the analysis, with a filled button to save and finish
 * and a text button to discard changes. The caller supplies all three outcomes (dismiss, discard,
 * save) as callbacks and decides what each does.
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

/**
 * Holds no state of its own; each button only invokes its matching callback.
 */
@Composable
fun FinishAndCloseAnalysisDialog(
    onDismissRequest: () -> Unit,
    onDiscardChangesRequest: () -> Unit,
    onSaveAndFinishAnalysisRequest: () -> Unit,
) {
    // 530.dp and false go to ConfirmDialog's second and third parameters by position, so they stay
    // correct only while that parameter order holds.
    ConfirmDialog(
        title = stringResource(Res.string.finish_analysis_question),
        530.dp,
        false,
        onDismissRequest = onDismissRequest,
        primaryAction = {
            Button(
                onClick = onSaveAndFinishAnalysisRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // The save button's colors come from the current MaterialTheme's primary and
                // onPrimary.
                Text(stringResource(Res.string.save_and_finish_analysis_action))
            }
        },
        secondaryAction = {
            TextButton(
                onDiscardChangesRequest
            ) {
                // The discard callback is passed positionally as the TextButton's onClick.
                Text(stringResource(Res.string.discard_changes_action))
            }
        },
    )
}
