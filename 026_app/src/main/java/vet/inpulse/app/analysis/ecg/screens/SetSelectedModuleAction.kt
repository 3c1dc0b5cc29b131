/*
 * Function value that forwards a chosen EcgAnalysisModules entry to setSelectedModule, the same
 * call KeyEventModuleSelector makes for F1 to F6.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel

internal class SetSelectedModuleAction(
    private val viewModel: EcgAnalysisViewModel,
) : (EcgAnalysisModules) -> Unit {
    override fun invoke(module: EcgAnalysisModules) {
        viewModel.setSelectedModule(module)
    }
}
