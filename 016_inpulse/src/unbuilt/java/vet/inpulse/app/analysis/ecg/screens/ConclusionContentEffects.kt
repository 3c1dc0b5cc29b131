/*
 * Connects the conclusion screen to two event buses for as long as the caller's scope lives:
 * registration events scoped to the screen's flow id, and analysis events scoped to its analysis
 * id. Cancelling that scope cancels both observers.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.window.DialogController

/**
 * Launches the registration and analysis event observers of the conclusion screen
 * in the given scope.
 */
context(scope: CoroutineScope)
internal fun conclusionContentEffects(
    registrationEventBus: RegistrationAppEventBus,
    screen: EcgAnalysisReportConclusionScreen,
    viewModel: EcgAnalysisReportConclusionViewModel,
    selectLaudistDialogController: DialogController,
    analysisEventBus: EcgAnalysisEventBus,
    commentsPhraseBankDialogController: DialogController,
    conclusionPhraseBankDialogController: DialogController
) {
    // Separate coroutines keep the two observers running concurrently; in a single coroutine the
    // second would start only after the first call returned.
    scope.launch {
        registrationEventBus.observeRegistrationEvents(
            flowId = screen.flowId,
            onOpenLaudistSelection = viewModel::consumePendingLaudistSelectionOpen,
            onOpenLaudistSelectionRequested = selectLaudistDialogController::open
        )
    }
    scope.launch {
        // Events are handled by analysisEventHandler, which receives the view model and both
        // phrase bank dialog controllers.
        analysisEventBus.observeEvents(
            screen.analysisId,
            analysisEventHandler(
                viewModel = viewModel,
                commentsDialogController = commentsPhraseBankDialogController,
                conclusionDialogController = conclusionPhraseBankDialogController,
            )
        )
    }
}
