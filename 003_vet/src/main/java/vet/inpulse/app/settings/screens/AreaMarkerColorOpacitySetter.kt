/*
 * Wraps ChartSettingsViewModel in a function of an area marker opacity, so each invocation
 * forwards the value to setAreaMarkerColorOpacity.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.ChartColorOpacity

private class AreaMarkerColorOpacitySetter(private val viewModel: ChartSettingsViewModel) : (ChartColorOpacity.AreaMarker) -> Unit {
    override fun invoke(opacity: ChartColorOpacity.AreaMarker) = viewModel.setAreaMarkerColorOpacity(opacity)
}
