/*
 * Wraps the view model as a no-argument function that toggles the ECG acquisition theme mode.
 */
package vet.inpulse.app.acquisition.ecg.screens

import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel

internal class ToggleThemeModeFunction(
    private val viewModel: EcgAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleEcgAcquisitionThemeMode()
    }
}
