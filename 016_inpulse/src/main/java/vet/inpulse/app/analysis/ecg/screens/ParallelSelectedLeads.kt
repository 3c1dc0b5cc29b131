/*
 * Wraps the parallel view model as a callback that takes a set of leads and passes the whole set,
 * as given, to setSelectedLeads on each call.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.parallel.EcgAnalysisParallelViewModel
import vet.inpulse.core.models.model.EcgLead

private class ParallelSelectedLeads(
    private val viewModel: EcgAnalysisParallelViewModel,
) : (Set<EcgLead>) -> Unit {
    override fun invoke(leads: Set<EcgLead>) = viewModel.setSelectedLeads(leads)
}
