/*
 * Adapts the view model's summary ECG gain setter into an (EcgGain) -> Unit callback that forwards
 * each value unchanged.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.shared.models.EcgGain

internal class SelectSummaryEcgGain(private val viewModel: MonitorAcquisitionConfigurationViewModel) : (EcgGain) -> Unit {
    override fun invoke(it: EcgGain) {
        viewModel.setSelectedSummaryEcgGain(it)
    }
}
