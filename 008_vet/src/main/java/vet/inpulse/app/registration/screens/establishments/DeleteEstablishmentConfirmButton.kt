/*
 * Shows the confirm button of the establishment delete dialog, drawn in the theme's error
 * container colours. Clicking it first sets the shared dialog flag to false and then calls the
 * view model's delete, so the dialog is dismissed whatever delete then does.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class DeleteEstablishmentConfirmButton(
    private val viewModel: EstablishmentProfileViewModel,
    private val confirmExamDeleteDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The default button colours are copied with only the container and content colours
        // swapped, so the other states keep their defaults.
        Button(
            onClick = {
                confirmExamDeleteDialog.value = false
                viewModel.delete()
            },
            colors = ButtonDefaults
                .buttonColors()
                .copy(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ),
        ) {
            Text(stringResource(Res.string.confirm))
        }
    }
}
