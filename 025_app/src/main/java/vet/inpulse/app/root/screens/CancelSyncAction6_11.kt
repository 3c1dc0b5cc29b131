/*
 * Wraps the view model's cancelSync call as a no-argument callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

private class CancelSyncAction6_11(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelSync()
    }
}
