/*
 * Exposes sendInvite as a no-argument callback bound to the given view model instance.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel

internal fun InviteCardiologistToTelemedicineScreenContent61(viewModel: InviteCardiologistToTelemedicineViewModel): () -> Unit {
    return viewModel::sendInvite
}
