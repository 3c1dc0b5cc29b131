/*
 * Wraps the view model's theme toggle as a () -> Unit function object; each invoke makes exactly
 * one forwarded call and keeps no state.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Toggles the theme mode through [NibpAcquisitionViewModel.toggleNibpAcquisitionThemeMode].
 */
internal class ToggleNibpAcquisitionThemeModeAction(
    private val viewModel: NibpAcquisitionViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleNibpAcquisitionThemeMode()
    }

}
