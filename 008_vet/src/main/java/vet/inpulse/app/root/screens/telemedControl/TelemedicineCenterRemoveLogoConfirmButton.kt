/*
 * Renders the confirm button of the remove-logo dialog. A click asks the view model to remove the
 * logo and then sets the caller-owned dialog flag to false, which closes the dialog.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove_action
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel

class TelemedicineCenterRemoveLogoConfirmButton(
    private val viewModel: TelemedicineCenterDetailsViewModel,
    private val openConfirmRemoveLogoDialog: MutableState<Boolean>
) {
    
    /**
     * In onClick, removeLogo is called before the flag is cleared. The button keeps no state of
     * its own.
     */
    @Composable
    operator fun invoke() = Button(
        modifier = Modifier,
        content = { Text(stringResource(Res.string.remove_action)) },
        onClick = {
            viewModel.removeLogo()
            openConfirmRemoveLogoDialog.value = false
        }
    )
}
