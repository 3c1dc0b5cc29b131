/*
 * Turns ChartSettingsViewModel into a callback taking a grid thickness, forwarding each value to
 * setGridThickness unchanged.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.Thickness

private class GridThicknessSetter(private val viewModel: ChartSettingsViewModel) : (Thickness.Grid) -> Unit {
    override fun invoke(thickness: Thickness.Grid) = viewModel.setGridThickness(thickness)
}
