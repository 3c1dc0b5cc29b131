/*
 * Renders a destructive-styled delete button. A click first clears the confirmation-dialog flag
 * and then asks the view model to delete.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vet.inpulse.app.registration.viewModels.patients.PatientProfileViewModel

private class DeleteExamButtonContent(
    private val viewModel: PatientProfileViewModel,
    private val confirmExamDeleteDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is cleared before delete is called, so the dialog closes whatever delete does
        // next.
        Button(
            onClick = {
                confirmExamDeleteDialog.value = false
                viewModel.delete()
            },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer
            ),
            content = deleteButtonContent,
        )
    }
}
