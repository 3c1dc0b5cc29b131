/*
 * Renders a button whose click asks the view model to remove the logo, then closes the
 * confirmation dialog.
 */
package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

/**
 * Writing false into the caller-owned state hides that dialog on the next recomposition.
 */
@Composable
fun RemoveLogoButton(
    viewModel: VeterinarianProfileViewModel,
    openConfirmRemoveSignatureDialog: MutableState<Boolean>,
) = Button(
        onClick = {
            viewModel.removeLogo()
            openConfirmRemoveSignatureDialog.value = false
        },
    ) {
    }
