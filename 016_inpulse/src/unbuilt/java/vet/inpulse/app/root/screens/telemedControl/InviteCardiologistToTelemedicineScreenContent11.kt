/*
 * Wraps the view model's pending-invite load in a suspend block, so loading starts only when a
 * caller runs the block.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel

internal fun InviteCardiologistToTelemedicineScreenContent11(
    viewModel: InviteCardiologistToTelemedicineViewModel
): suspend CoroutineScope.() -> Unit {
    return {
        viewModel.loadPendingInvites()
    }
}
