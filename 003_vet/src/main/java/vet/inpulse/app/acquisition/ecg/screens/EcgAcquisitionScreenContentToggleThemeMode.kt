/*
 * Wraps the view model as a no-argument function, and each call runs
 * toggleEcgAcquisitionThemeMode.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel

private class EcgAcquisitionScreenContentToggleThemeMode(private val viewModel: EcgAcquisitionViewModel) :
    Function0<Unit> {
    override fun invoke() = viewModel.toggleEcgAcquisitionThemeMode()
}
