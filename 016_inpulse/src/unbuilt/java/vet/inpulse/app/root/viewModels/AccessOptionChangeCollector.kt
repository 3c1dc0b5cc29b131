/*
 * Turns each non-null access option from a flow into an AccessOptionChanged notification on the
 * view model; null emissions are ignored.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.auth.AccessOption

internal class AccessOptionChangeCollector(private val viewModel: RootViewModel) :
    FlowCollector<AccessOption?> {
    override suspend fun emit(it: AccessOption?) {
        if (it != null) {
            viewModel.emitNotification(RootNotification.AccessOptionChanged)
        }
    }
}
