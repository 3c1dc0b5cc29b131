/*
 * Adapts a reports view model into a plain callback whose every call triggers its refresh.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

private class RefreshReportsAction2(
    private val viewModel: TelemedicineReportsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.refresh()
    }
}
