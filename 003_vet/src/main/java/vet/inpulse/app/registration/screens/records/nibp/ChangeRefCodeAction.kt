/*
 * Exposes the view model's changeRefCode as a String-to-Unit callback for the reference code
 * input.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class ChangeRefCodeAction(
    private val viewModel: NibpRecordProfileViewModel
): (String) -> Unit {
    /**
     * Forwards the text unchanged; any checking is left to the view model.
     */
    override fun invoke(input: String) = viewModel.changeRefCode(input)
}
