/*
 * Wraps a reports view model as a no-argument callback that asks it to refresh.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

private class RefreshReportsAction1(
    private val viewModel: TelemedicineReportsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.refresh()
    }
}
