/*
 * Turns ChartSettingsViewModel into a callback taking a point marker thickness, forwarding it to
 * setPointMarkerThickness.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.Thickness

private class PointMarkerThicknessSetter(private val viewModel: ChartSettingsViewModel) : (Thickness.PointMarker) -> Unit {
    override fun invoke(thickness: Thickness.PointMarker) = viewModel.setPointMarkerThickness(thickness)
}
