/*
 * A private button that removes the organisation logo through the view model, then closes the
 * confirmation dialog by clearing the shared flag.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel

@Composable
private fun OrgRemoveLogoConfirmButtonFixedText(
    viewModel: OrgDashboardControlViewModel,
    openConfirmRemoveLogoDialogDelegate: MutableState<Boolean>,
) = Button(
    onClick = remember(viewModel) {
        {
            // The click lambda is remembered per view model, and removal starts before the dialog
            // flag is set to false.
            viewModel.removeLogo()
            openConfirmRemoveLogoDialogDelegate.value = false
        }
    },
) {
    Text("Remover")
}
