/*
 * Wraps the view model's forceSync call as a no-argument callback object.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

private class ForceSyncAction6_10(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.forceSync()
    }
}
