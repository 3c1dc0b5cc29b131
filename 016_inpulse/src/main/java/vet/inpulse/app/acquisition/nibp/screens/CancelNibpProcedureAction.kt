/*
 * Wraps the view model's cancel call in a no-argument function object usable wherever a () -> Unit
 * callback is expected.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Cancels the NIBP procedure through [NibpAcquisitionViewModel.cancelNibpProcedure].
 */
internal class CancelNibpProcedureAction(
    private val viewModel: NibpAcquisitionViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.cancelNibpProcedure()
    }

}
