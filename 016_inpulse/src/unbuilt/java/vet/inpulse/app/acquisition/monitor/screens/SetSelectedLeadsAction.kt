/*
 * Returns the view model's setSelectedLeads as a callback that forwards a Set of EcgLead values it
 * receives.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.core.models.model.EcgLead

private fun setSelectedLeadsAction(viewModel: MonitorAcquisitionViewModel): (Set<EcgLead>) -> Unit {
    return viewModel::setSelectedLeads
}
