/*
 * Adapts the view model's summary ECG/PPG speed setter into an (EcgSpeed) -> Unit callback that
 * forwards each value unchanged.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.shared.models.EcgSpeed

internal class SelectSummaryEcgPpgSpeed(private val viewModel: MonitorAcquisitionConfigurationViewModel) : (EcgSpeed) -> Unit {
    override fun invoke(it: EcgSpeed) {
        viewModel.setSelectedSummaryEcgPpgSpeed(it)
    }
}
