/*
 * Turns ChartSettingsViewModel into a callback taking a line marker thickness, forwarding it to
 * setLineMarkerThickness.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.Thickness

private class LineMarkerThicknessSetter(private val viewModel: ChartSettingsViewModel) : (Thickness.LineMarker) -> Unit {
    override fun invoke(thickness: Thickness.LineMarker) = viewModel.setLineMarkerThickness(thickness)
}
