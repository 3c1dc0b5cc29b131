/*
 * Adapts the view model's mode change into a (NibpMode) -> Unit function object, so UI code can
 * pass it as a plain callback.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.NibpMode

/**
 * Passes the selected [NibpMode] to [NibpAcquisitionViewModel.changeNibpMode].
 */
internal class ChangeNibpModeAction(
    private val viewModel: NibpAcquisitionViewModel,
) : (NibpMode) -> Unit {

    override fun invoke(p1: NibpMode) {
        viewModel.changeNibpMode(p1)
    }

}
