/*
 * Exposes the morphology view model's setSelectedLead as an (EcgLead) -> Unit callback, passing
 * the chosen lead through without checking or keeping it.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgAnalysisMorphologyViewModel
import vet.inpulse.core.models.model.EcgLead

private class EcgAnalysisMorphologySetSelectedLead(private val viewModel: EcgAnalysisMorphologyViewModel) : (EcgLead) -> Unit {
    override fun invoke(lead: EcgLead) {
        viewModel.setSelectedLead(lead)
    }
}
