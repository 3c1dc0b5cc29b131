/*
 * Wraps the view model as a function that takes a set of leads, hands it unchanged to
 * setSelectedLeads and returns nothing.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.core.models.model.EcgLead

private class EcgAcquisitionScreenContentSetLeads(private val viewModel: EcgAcquisitionViewModel) :
    Function1<Set<EcgLead>, Unit> {
    override fun invoke(leads: Set<EcgLead>) {
        viewModel.setSelectedLeads(leads = leads)
    }
}
