/*
 * Wraps the view model's name availability query as a (String) -> Boolean function object.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel

private class NameAvailabilityCheckB(
  private val viewModel: EcgAnalysisFiltersSettingsViewModel
) : (String) -> Boolean {
  /**
   * It adds no checks of its own before delegating.
   */
  override fun invoke(name: String): Boolean =
    viewModel.nameIsAvailable(name)
}
