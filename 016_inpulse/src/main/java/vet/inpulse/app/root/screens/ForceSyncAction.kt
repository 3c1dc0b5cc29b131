package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

/**
 * Forces synchronisation on the supplied [viewModel].
 */
internal class ForceSyncAction(private val viewModel: RootViewModel) : () -> Unit {
    /**
     * Forwards the call unchanged so the action can be passed as a plain lambda.
     */
    override fun invoke() {
        viewModel.forceSync()
    }
}
