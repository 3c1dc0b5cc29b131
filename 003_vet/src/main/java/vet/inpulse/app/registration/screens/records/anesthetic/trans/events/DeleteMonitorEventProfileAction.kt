/*
 * Wraps deletion of a monitor event profile in a no-argument function value that can be passed
 * wherever a callback is expected.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel

/**
 * Invokes the view model's [MonitorEventProfileViewModel.delete] handler.
 */
private class DeleteMonitorEventProfileAction(
    private val viewModel: MonitorEventProfileViewModel,
) : () -> Unit {
    /**
     * This compiles only while delete returns Unit, because the inferred return type must match
     * the function type.
     */
    override fun invoke() = viewModel.delete()
}
