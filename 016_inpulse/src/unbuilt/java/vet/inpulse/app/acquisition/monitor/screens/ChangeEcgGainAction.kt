/*
 * Returns the view model's changeEcgGain bound to that instance, so each call passes the chosen
 * EcgGain straight through.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.shared.models.EcgGain

private fun changeEcgGainAction(viewModel: MonitorAcquisitionViewModel): (EcgGain) -> Unit {
    return viewModel::changeEcgGain
}
