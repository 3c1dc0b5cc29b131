package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

/**
 * Cancels synchronisation on the supplied [viewModel].
 */
internal class CancelSyncAction(private val viewModel: RootViewModel) : () -> Unit {
    /**
     * Forwards the call unchanged so the action can be passed as a plain lambda.
     */
    override fun invoke() {
        viewModel.cancelSync()
    }
}
