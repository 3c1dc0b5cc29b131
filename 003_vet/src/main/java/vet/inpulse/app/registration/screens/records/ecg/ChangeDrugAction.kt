/*
 * Wraps changeDrug as a (String) -> Unit callback, so every drug value given is passed straight to
 * the view model.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class ChangeDrugAction(
    private val viewModel: EcgRecordProfileViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.changeDrug(value)
    }
}
