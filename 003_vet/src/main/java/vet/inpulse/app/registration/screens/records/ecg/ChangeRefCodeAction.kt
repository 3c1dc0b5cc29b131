/*
 * Exposes changeRefCode as a (String) -> Unit callback; each string given goes unchanged to the
 * view model.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class ChangeRefCodeAction(
    private val viewModel: EcgRecordProfileViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.changeRefCode(value)
    }
}
