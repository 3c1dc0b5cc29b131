/*
 * Adapts the filters settings view model into a plain (String) -> Boolean name check.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel

private class NameAvailabilityCheckA(
  private val viewModel: EcgAnalysisFiltersSettingsViewModel
) : (String) -> Boolean {
  /**
   * The answer comes only from nameIsAvailable.
   */
  override fun invoke(name: String): Boolean =
    viewModel.nameIsAvailable(name)
}
