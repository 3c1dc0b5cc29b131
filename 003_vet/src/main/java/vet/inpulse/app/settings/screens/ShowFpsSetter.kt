/*
 * Wraps ChartSettingsViewModel as a (Boolean) -> Unit callback that forwards each flag to
 * setShowFps.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel

private class ShowFpsSetter(private val viewModel: ChartSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) = viewModel.setShowFps(show)
}
