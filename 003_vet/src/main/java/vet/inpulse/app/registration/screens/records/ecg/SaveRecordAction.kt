/*
 * Turns save on the view model into a no-argument callback; ConfirmSaveAction calls the same
 * method.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class SaveRecordAction(
    private val viewModel: EcgRecordProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
