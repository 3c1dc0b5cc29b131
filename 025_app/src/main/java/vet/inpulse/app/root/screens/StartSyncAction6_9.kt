/*
 * Wraps the view model's startSync call as a no-argument callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

private class StartSyncAction6_9(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startSync()
    }
}
