/*
 * Wraps the view model's save as a no-argument callback that a save button can take directly.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class SaveAction(
    private val viewModel: NibpRecordProfileViewModel
): () -> Unit {
    /**
     * Each invocation calls save once.
     */
    override fun invoke() = viewModel.save()
}
