/*
 * Wraps the procedure request as a () -> Unit function object; every invoke forwards one call and
 * adds no checks of its own.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Requests an NIBP procedure through [NibpAcquisitionViewModel.requestNibpProcedure].
 */
internal class RequestNibpProcedureAction(
    private val viewModel: NibpAcquisitionViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.requestNibpProcedure()
    }

}
