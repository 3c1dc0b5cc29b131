/*
 * Renders the confirm button of the remove-logo dialog: a click asks the view model to remove the
 * logo and then closes the dialog by setting the shared dialog flag to false.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel

@Composable
private fun OrgRemoveLogoConfirmButton(
    viewModel: OrgDashboardControlViewModel,
    openConfirmRemoveLogoDialog : MutableState<Boolean>
) {
    Button(
        onClick = remember(viewModel) {
            {
                // The dialog flag is cleared only after removeLogo returns.
                viewModel.removeLogo()
                openConfirmRemoveLogoDialog.value = false
            }
        }
    ) {
        Text(stringResource(Res.string.remove))
    }
}
