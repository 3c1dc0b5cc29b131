/*
 * Adapts the view model to a function that takes a set of ECG leads and passes it to
 * setSelectedLeads.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.core.models.model.EcgLead

internal class SetSelectedLeadsFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : (Set<EcgLead>) -> Unit {
    override fun invoke(selectedLeads: Set<EcgLead>) {
        viewModel.setSelectedLeads(selectedLeads)
    }
}
