/*
 * Wraps the view model's save call as a no-argument function usable wherever a () -> Unit callback
 * is expected.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

private class NibpRecordProfileSaveAction(
    private val viewModel: NibpRecordProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
