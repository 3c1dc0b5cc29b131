package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus

internal suspend fun observeAnalysisEvents(
    screen: EcgAnalysisScreen,
    bus: EcgAnalysisEventBus,
    viewModel: EcgAnalysisViewModel,
) {
    // Only events for this screen's analysis are handled. Picked phrases and report messages are
    // ignored here, so only filter presets reach the view model.
    bus.observeEvents(receiverId = screen.analysisId) { event ->
        when (event) {
            is EcgAnalysisAppEvent.ChosenFilterPreset -> {
                viewModel.useFilterPreset(event.filterPreset)
            }

            is EcgAnalysisAppEvent.PhrasePicked -> {}

            is EcgAnalysisAppEvent.SendReportMessage -> {}
        }
    }
}
