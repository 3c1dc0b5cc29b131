/*
 * Builds a suspend block with a CoroutineScope receiver that starts two observers side by side.
 * One watches registration events to choose the laudist. The other watches analysis events for
 * phrase-bank picks.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.window.DialogController

/**
 * Nothing runs until the returned lambda is invoked in a scope. Each invocation launches two new
 * child coroutines of that scope.
 */
internal fun launchedEffectBlock(
    registrationEventBus: RegistrationAppEventBus,
    screen: EcgAnalysisReportConclusionScreen,
    viewModel: EcgAnalysisReportConclusionViewModel,
    selectLaudistDialogController: DialogController,
    analysisEventBus: EcgAnalysisEventBus,
    commentsPhraseBankDialogController: DialogController,
    conclusionPhraseBankDialogController: DialogController,
): suspend CoroutineScope.() -> Unit = {
    launch {
        // Each observer gets its own launch because an observe call suspends while it listens. If
        // the two ran in sequence, the second would not start until the first returned.
        observeRegistrationEvents(
            registrationEventBus = registrationEventBus,
            screen = screen,
            viewModel = viewModel,
            selectLaudistDialogController = selectLaudistDialogController,
        )
    }
    launch {
        // Both children belong to the receiver scope, so cancelling that scope stops both
        // observers together.
        observeAnalysisEvents(
            analysisEventBus = analysisEventBus,
            screen = screen,
            viewModel = viewModel,
            commentsPhraseBankDialogController = commentsPhraseBankDialogController,
            conclusionPhraseBankDialogController = conclusionPhraseBankDialogController,
        )
    }
}
