/*
 * Wraps the morphology view model's updateManagingState as a single-argument callback, so a caller
 * holding only a function type can push a new EcgMorphologyManagingState into it.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState

private class EcgAnalysisMorphologyUpdateManagingState(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgMorphologyManagingState) -> Unit {
    override fun invoke(managingState: EcgMorphologyManagingState) {
        viewModel.updateManagingState(managingState)
    }
}
