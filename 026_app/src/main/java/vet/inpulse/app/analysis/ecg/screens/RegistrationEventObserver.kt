/*
 * Subscribes to registration events under the screen's analysis id and passes each one to the
 * laudist-selection handler, which acts only on a picked veterinarian.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.shared.window.DialogController

/**
 * Builds a new handler on each call, bound to this view model and this dialog controller.
 */
internal suspend fun observeRegistrationEvents(
    registrationEventBus: RegistrationAppEventBus,
    screen: EcgAnalysisReportConclusionScreen,
    viewModel: EcgAnalysisReportConclusionViewModel,
    selectLaudistDialogController: DialogController,
) = registrationEventBus.observeEvents(
    screen.analysisId,
    registrationEventHandler(
        viewModel = viewModel,
        selectLaudistDialogController = selectLaudistDialogController
    )
)
