/*
 * Invoking it calls dismissSaveFailedDialog on the given view model, exactly as
 * DismissSaveFailedDialogAction does.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class DismissSaveFailedDialogOnClickAction(
    private val viewModel: EcgAnalysisViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSaveFailedDialog()
    }
}
