/*
 * Adapts the view model's summary capno-speed setter into a (CapnoSpeed) -> Unit function object
 * that forwards each chosen value unchanged.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed

internal class SelectSummaryCapnoSpeed(private val viewModel: MonitorAcquisitionConfigurationViewModel) : (CapnoSpeed) -> Unit {
    override fun invoke(it: CapnoSpeed) {
        viewModel.setSelectedSummaryCapnoSpeed(it)
    }
}
