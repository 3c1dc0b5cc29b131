/*
 * Wraps the view model as a no-argument callback whose every invocation calls
 * toggleAnestheticAcquisitionThemeMode, so repeated calls each toggle again.
 */
package vet.inpulse.app.acquisition.monitor.screens

import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel

@Suppress("NOTHING_TO_INLINE")
@JvmInline
private value class ToggleAnestheticThemeModeAction(
    private val viewModel: MonitorAcquisitionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAnestheticAcquisitionThemeMode()
    }
}
