/*
 * Exposes the view model's dismissSaveFailedDialog as a no-argument function value for screen
 * callbacks.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class DismissSaveFailedDialogAction(
    private val viewModel: EcgAnalysisViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSaveFailedDialog()
    }
}
