/*
 * Subscribes to the ECG analysis event bus for the screen's analysis and sends each event to the
 * phrase-bank handler built from the view model and the two phrase-bank dialog controllers.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.window.DialogController

/**
 * A new handler is built on each call, and events are requested under screen.analysisId. The
 * result is whatever the bus's observeEvents returns.
 */
internal suspend fun observeAnalysisEvents(
    analysisEventBus: EcgAnalysisEventBus,
    screen: EcgAnalysisReportConclusionScreen,
    viewModel: EcgAnalysisReportConclusionViewModel,
    commentsPhraseBankDialogController: DialogController,
    conclusionPhraseBankDialogController: DialogController,
) = analysisEventBus.observeEvents(
    screen.analysisId,
    phraseBankEventHandler(
        viewModel = viewModel,
        commentsPhraseBankDialogController = commentsPhraseBankDialogController,
        conclusionPhraseBankDialogController = conclusionPhraseBankDialogController,
    )
)
