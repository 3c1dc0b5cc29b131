package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent

/**
 * Applies an app event to the view model; PhrasePicked and SendReportMessage are accepted but have
 * no effect here.
 */
internal suspend fun handleAppEvent(
    viewModel: EcgAnalysisViewModel,
    event: EcgAnalysisAppEvent
) {
  when (event) {
    is EcgAnalysisAppEvent.ChosenFilterPreset -> viewModel.useFilterPreset(event.filterPreset)

    is EcgAnalysisAppEvent.PhrasePicked -> {
      // Ignored on this screen
    }

    is EcgAnalysisAppEvent.SendReportMessage -> {
      // Ignored on this screen
    }
  }
}
