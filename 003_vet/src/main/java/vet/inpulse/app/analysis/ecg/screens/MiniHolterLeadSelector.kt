/*
 * Wraps the mini-holter view model as an (EcgLead) -> Unit callback, so a screen can pass a picked
 * lead on to setSelectedLead.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.miniholter.EcgAnalysisMiniHolterViewModel
import vet.inpulse.core.models.model.EcgLead

internal class MiniHolterLeadSelector(
    private val viewModel: EcgAnalysisMiniHolterViewModel,
) : (EcgLead) -> Unit {
    override fun invoke(lead: EcgLead) {
        viewModel.setSelectedLead(lead)
    }
}
