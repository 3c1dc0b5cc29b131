/*
 * Closes the given dashboard dialog unless the view state is
 * RootViewState.Authenticated.AccessSelected. The state is read once, at the time of the call, and
 * any other state closes the dialog.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.State
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.shared.window.DialogController

suspend fun closeOrgDashboardDialogUnlessAccessSelected(
    orgDashboardDialogController: DialogController,
    viewState: State<RootViewState>,
) {
    if (viewState.value !is RootViewState.Authenticated.AccessSelected) {
        orgDashboardDialogController.close()
    }
}
