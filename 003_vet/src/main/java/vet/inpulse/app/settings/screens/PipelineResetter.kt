/*
 * Exposes the view model's current-pipeline reset as a no-argument callback.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel

private class PipelineResetter(
  private val viewModel: EcgAnalysisFiltersSettingsViewModel
) : () -> Unit {
  override fun invoke() {
    // Keeps no state, so each call simply resets again.
    viewModel.resetCurrentPipeline()
  }
}
