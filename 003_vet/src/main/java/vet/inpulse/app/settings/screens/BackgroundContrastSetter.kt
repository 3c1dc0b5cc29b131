/*
 * Wraps ChartSettingsViewModel as a (BackgroundContrast) -> Unit callback; each invocation passes
 * the contrast straight to setBackgroundContrast.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.BackgroundContrast

private class BackgroundContrastSetter(private val viewModel: ChartSettingsViewModel) : (BackgroundContrast) -> Unit {
    override fun invoke(contrast: BackgroundContrast) = viewModel.setBackgroundContrast(contrast)
}
