/*
 * Turns the view model's save call into a no-argument callback; SaveRecordAction calls the same
 * method.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class ConfirmSaveAction(
    private val viewModel: EcgRecordProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
