package vet.inpulse.app.analysis.shared.views

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.finish_analysis_question
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.ConfirmDialog

/**
 * Offers three exits from an analysis: dismissing keeps it open, the text button discards changes,
 * and the filled primary button saves and finishes it.
 */
@Composable
fun FinishAndCloseAnalysisDialog(
    onDismissRequest: () -> Unit,
    onDiscardChangesRequest: () -> Unit,
    onSaveAndFinishAnalysisRequest: () -> Unit
) {
    // The width and the false flag are passed by position after a named headline, so they must
    // stay in the order ConfirmDialog declares those parameters.
    ConfirmDialog(
        headline = stringResource(Res.string.finish_analysis_question),
        530.dp,
        false,
        onDismissRequest = onDismissRequest,
        primaryButton = {
            Button(
                onClick = onSaveAndFinishAnalysisRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
            }
        },
        secondaryButton = {
            TextButton(
                onClick = onDiscardChangesRequest,
            ) {
            }
        },
    )
}
