/*
 * Builds a suspend block that launches, in a child coroutine, the block made from the same view
 * model and snackbar sender.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal fun InviteCardiologistToTelemedicineScreenContent21(
    viewModel: InviteCardiologistToTelemedicineViewModel,
    snackbarSender: AppSnackbarSender
): suspend CoroutineScope.() -> Unit {
    return {
        // launch returns at once, so the outer block does not wait on the child, and cancelling
        // the scope cancels the child too.
        launch(
            block = InviteCardiologistToTelemedicineScreenContent211(viewModel, snackbarSender)
        )
    }
}
