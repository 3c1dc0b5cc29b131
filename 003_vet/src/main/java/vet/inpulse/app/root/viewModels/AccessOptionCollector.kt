/*
 * Emits a RootNotification.AccessOptionChanged on the root view model for each non-null access
 * option and ignores null values.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.auth.AccessOption

internal class AccessOptionCollector(
    private val viewModel: RootViewModel,
) : FlowCollector<AccessOption?> {
    override suspend fun emit(value: AccessOption?) {
        if (value != null) viewModel.emitNotification(RootNotification.AccessOptionChanged)
    }
}
