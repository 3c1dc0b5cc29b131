/*
 * Adapts the view model's markNotificationAsRead to a one-argument function that takes the
 * notification's UInt id.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.RootViewModel

private class MarkNotificationAsReadAction12_1(
    private val viewModel: RootViewModel,
) : (UInt) -> Unit {
    override fun invoke(notificationId: UInt) {
        viewModel.markNotificationAsRead(notificationId)
    }
}
