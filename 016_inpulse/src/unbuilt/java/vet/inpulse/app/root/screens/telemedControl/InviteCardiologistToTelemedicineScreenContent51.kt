/*
 * Exposes the view model's onEmailChanged as a (String) -> Unit callback bound to that instance.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel

internal fun InviteCardiologistToTelemedicineScreenContent51(viewModel: InviteCardiologistToTelemedicineViewModel): (String) -> Unit {
    return viewModel::onEmailChanged
}
