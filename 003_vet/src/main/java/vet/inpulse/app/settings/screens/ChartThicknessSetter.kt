/*
 * Turns ChartSettingsViewModel into a callback taking a chart thickness, forwarding each value to
 * setChartThickness unchanged.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.Thickness

private class ChartThicknessSetter(private val viewModel: ChartSettingsViewModel) : (Thickness.Chart) -> Unit {
    override fun invoke(thickness: Thickness.Chart) = viewModel.setChartThickness(thickness)
}
