/*
 * Returns the view model's changeCurrentChartToOnline, bound to that instance, as a no-argument
 * callback for the screen.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

private fun MonitorAcquisitionScreen.autoNibpChartToOnline(viewModel: MonitorAcquisitionViewModel): () -> Unit {
    return viewModel::changeCurrentChartToOnline
}
