package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

/**
 * Starts synchronisation on the supplied [viewModel].
 */
internal class StartSyncAction(private val viewModel: RootViewModel) : () -> Unit {
    /**
     * Forwards the call unchanged so the action can be passed as a plain lambda.
     */
    override fun invoke() {
        viewModel.startSync()
    }
}
