/*
 * Returns a no-argument callback bound to openOnlineChart on the given view model.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun onlineChartOpener(viewModel: NibpAcquisitionViewModel): () -> Unit {
    return viewModel::openOnlineChart
}
