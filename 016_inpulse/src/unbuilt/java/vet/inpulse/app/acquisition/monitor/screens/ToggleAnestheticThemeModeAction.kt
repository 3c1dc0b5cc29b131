/*
 * Returns toggleAnestheticAcquisitionThemeMode bound to the given view model as a no-argument
 * callback for the screen.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun toggleAnestheticThemeModeAction(viewModel: MonitorAcquisitionViewModel): () -> Unit {
    return viewModel::toggleAnestheticAcquisitionThemeMode
}
