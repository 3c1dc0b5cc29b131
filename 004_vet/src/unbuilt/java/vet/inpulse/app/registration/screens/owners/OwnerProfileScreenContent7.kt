/*
 * Renders the confirm button of the owner delete dialog. Pressing it passes false for the dialog
 * state, then calls delete on the view model. The button is tinted with the theme's error
 * container colors.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileViewModel

class `OwnerProfileScreenContent7`(
    private val viewModel: OwnerProfileViewModel,
    private val confirmExamDeleteDialog: MutableState<Boolean>
) {
    @Composable
    public operator fun invoke() {
        // Keyed only on the view model, so the dialog state used is the one captured when the
        // lambda was first built.
        val onConfirmDelete = remember<() -> Unit>(viewModel) {
            {
                // Close the confirmation dialog before deleting
                OwnerProfileScreen.`Content$lambda$16`(confirmExamDeleteDialog, false)
                viewModel.delete()
                // The trailing Unit is the block's value, so whatever delete returns is discarded.
                Unit
            }
        }
        // copy keeps the default button colors and replaces only the container and content colors
        // with the theme's error pair.
        Button(onClick = onConfirmDelete, colors =
        ButtonDefaults.buttonColors().copy(containerColor =
                MaterialTheme.colorScheme.errorContainer, contentColor =
                MaterialTheme.colorScheme.onErrorContainer), content =
                `ComposableSingletons$OwnerProfileScreenKt`.`lambda$1429768869`)
    }
}
