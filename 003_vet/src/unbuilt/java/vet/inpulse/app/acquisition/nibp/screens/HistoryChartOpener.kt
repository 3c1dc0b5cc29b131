/*
 * Returns a no-argument callback bound to openHistoryChart on the given view model.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun historyChartOpener(viewModel: NibpAcquisitionViewModel): () -> Unit {
    return viewModel::openHistoryChart
}
