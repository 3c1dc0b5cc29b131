/*
 * Adapts the view model's beep-source setter into a (BeepSource) -> Unit function object that
 * forwards each chosen value unchanged.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionConfigurationViewModel
import vet.inpulse.core.acquisition.modules.BeepSource

internal class SelectBeepSource(private val viewModel: MonitorAcquisitionConfigurationViewModel) : (BeepSource) -> Unit {
    override fun invoke(it: BeepSource) {
        viewModel.setSelectedBeepSource(it)
    }
}
