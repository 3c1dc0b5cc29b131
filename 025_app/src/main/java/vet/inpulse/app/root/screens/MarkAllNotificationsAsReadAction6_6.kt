/*
 * A callback object that asks the view model to mark every notification as read.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

private class MarkAllNotificationsAsReadAction6_6(
    private val viewModel: RootViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.markAllNotificationsAsRead()
    }
}
