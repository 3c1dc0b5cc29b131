/*
 * Wraps the view model's save as a () -> Unit, so each invocation saves once.
 */
package vet.inpulse.app.registration.screens.records.ecg

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

class SaveAction(
    private val viewModel: EcgRecordProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
