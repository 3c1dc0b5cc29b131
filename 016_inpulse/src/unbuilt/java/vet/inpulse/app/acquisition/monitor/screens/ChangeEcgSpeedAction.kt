/*
 * Returns the view model's changeEcgSpeed bound to that instance, so each call passes the chosen
 * EcgSpeed straight through.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.shared.models.EcgSpeed

private fun changeEcgSpeedAction(viewModel: MonitorAcquisitionViewModel): (EcgSpeed) -> Unit {
    return viewModel::changeEcgSpeed
}
