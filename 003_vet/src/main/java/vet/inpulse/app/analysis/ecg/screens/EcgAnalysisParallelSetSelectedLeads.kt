/*
 * Exposes the parallel view model's setSelectedLeads as a callback taking a Set, so duplicate
 * leads cannot reach it; an empty set passes through as is.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.core.models.model.EcgLead

private class EcgAnalysisParallelSetSelectedLeads(private val viewModel: EcgAnalysisParallelViewModel) : (Set<EcgLead>) -> Unit {
    override fun invoke(leads: Set<EcgLead>) {
        viewModel.setSelectedLeads(leads)
    }
}
