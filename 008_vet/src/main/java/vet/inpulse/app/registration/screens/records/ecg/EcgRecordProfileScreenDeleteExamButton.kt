/*
 * Renders the confirm button of the exam-deletion dialog. A click hides the dialog by clearing the
 * caller's shared flag, then asks the view model to delete the exam.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

/**
 * The caller owns the dialog flag. This class only writes false to it, so opening the dialog is
 * left to other code.
 */
internal class EcgRecordProfileScreenDeleteExamButton(
    private val confirmExamDeleteDialog: MutableState<Boolean>,
    private val viewModel: EcgRecordProfileViewModel,
) {
    @Composable
    operator fun invoke() {
        // The flag is cleared before delete() is called, so the dialog closes whatever the
        // deletion does. The error-container colors mark the action as destructive.
        Button(
            onClick = {
                confirmExamDeleteDialog.value = false
                viewModel.delete()
            },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) { Text(stringResource(Res.string.delete)) }
    }
}
