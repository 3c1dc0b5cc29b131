/*
 * Exposes the view model's current-pipeline update as a one-argument callback taking an
 * EcgAnalysisFilterPipeline.
 */
package vet.inpulse.app.settings.screens

import vet.inpulse.app.settings.viewModels.EcgAnalysisFiltersSettingsViewModel
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFilterPipeline

private class PipelineUpdater(
  private val viewModel: EcgAnalysisFiltersSettingsViewModel
) : (EcgAnalysisFilterPipeline) -> Unit {
  override fun invoke(it: EcgAnalysisFilterPipeline) {
    // The pipeline is passed on as received, with no copying or checks here.
    viewModel.updateCurrentPipeline(it)
  }
}
