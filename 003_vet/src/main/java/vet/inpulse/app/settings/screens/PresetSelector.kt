/*
 * Turns preset selection on the filters settings view model into an (EcgAnalysisFiltersPreset) ->
 * Unit callback.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset

private class PresetSelector(
  private val viewModel: EcgAnalysisFiltersSettingsViewModel,
) : (EcgAnalysisFiltersPreset) -> Unit {
  /**
   * Delegates straight to selectPreset, and the class holds only the view model reference.
   */
  override fun invoke(p: EcgAnalysisFiltersPreset): Unit =
    viewModel.selectPreset(p)
}
