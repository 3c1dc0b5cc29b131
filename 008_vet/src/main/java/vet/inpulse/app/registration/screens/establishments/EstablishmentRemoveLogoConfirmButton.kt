/*
 * Confirm button of the remove-logo dialog. It asks the view model to remove the logo and then
 * clears the shared flag that keeps the dialog open.
 */
package vet.inpulse.app.registration.screens.establishments

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

class EstablishmentRemoveLogoConfirmButton(
    private val viewModel: EstablishmentProfileViewModel,
    private val openConfirmRemoveLogoDialog: MutableState<Boolean>
) {
    /**
     * Confirm button of the remove-logo dialog: removes the logo and closes the dialog.
     */
    @Composable
    operator fun invoke() {
        // The click lambda is keyed on `viewModel`, so a different view model instance gets a
        // fresh lambda.
        val onClick = remember<() -> Unit>(viewModel) {
            {
                viewModel.removeLogo()
                // The dialog flag is cleared only after `removeLogo` has been called.
                openConfirmRemoveLogoDialog.value = false
            }
        }
        Button(
            onClick = onClick,
            content = { Text("Remove") }
        )
    }
}
