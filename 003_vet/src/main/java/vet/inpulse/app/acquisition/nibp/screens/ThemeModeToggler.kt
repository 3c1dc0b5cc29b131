/*
 * Returns a no-argument callback bound to the view model's theme-mode toggle.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun themeModeToggler(viewModel: NibpAcquisitionViewModel): () -> Unit {
    return viewModel::toggleNibpAcquisitionThemeMode
}
