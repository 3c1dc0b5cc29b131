/*
 * Returns the view model's snoozeAlert as a no-argument callback bound to that instance.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun snoozeAlertAction(viewModel: MonitorAcquisitionViewModel): () -> Unit {
    return viewModel::snoozeAlert
}
