/*
 * Adapts the view model into a callback that takes a set of EcgLead values and hands the whole set
 * to setSelectedLeads in one call.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.core.models.model.EcgLead

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class SetSelectedLeadsAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : Function1<Set<EcgLead>, Unit> {
    override fun invoke(selectedLeads: Set<EcgLead>) {
        viewModel.setSelectedLeads(selectedLeads)
    }
}
