/*
 * Wraps ChartSettingsViewModel as a callback on a default color opacity, passing each value to
 * setPointMarkerColorOpacity unchanged.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.ChartColorOpacity

private class PointMarkerColorOpacitySetter(private val viewModel: ChartSettingsViewModel) : (ChartColorOpacity.Default) -> Unit {
    override fun invoke(opacity: ChartColorOpacity.Default) = viewModel.setPointMarkerColorOpacity(opacity)
}
