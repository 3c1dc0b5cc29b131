/*
 * Wraps ChartSettingsViewModel as a (GridContrast) -> Unit callback that hands every value to
 * setGridContrast.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.ChartSettingsViewModel
import vet.inpulse.app.shared.settings.data.GridContrast

private class GridContrastSetter(private val viewModel: ChartSettingsViewModel) : (GridContrast) -> Unit {
    override fun invoke(contrast: GridContrast) = viewModel.setGridContrast(contrast)
}
