/*
 * Wraps the view model's changeConclusion as a String-to-Unit callback that a conclusion text
 * field can receive directly.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class ChangeConclusionAction(
    private val viewModel: NibpRecordProfileViewModel
): (String) -> Unit {
    /**
     * Forwards every input string unchanged, including empty text.
     */
    override fun invoke(input: String) = viewModel.changeConclusion(input)
}
