/*
 * Observes registration events for the current analysis and, when a veterinarian is picked, stores
 * that id as the laudist and closes the laudist selection dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.shared.window.DialogController

internal class LaudistPickObserver(
    private val registrationEventBus: RegistrationAppEventBus,
    private val screen: EcgAnalysisReportConclusionScreen,
    private val viewModel: EcgAnalysisReportConclusionViewModel,
    private val selectLaudistDialogController: DialogController,
) {

    suspend fun invoke() {
        // The screen's analysis id is the key handed to the bus for this observation; event types
        // other than VeterinarianPicked are ignored.
        registrationEventBus.observeEvents(
            screen.analysisId,
            { event ->
                if (event is RegistrationAppEvent.VeterinarianPicked) {
                    viewModel.updateLaudistId(event.id)
                    // The dialog closes only after the id is stored.
                    selectLaudistDialogController.close()
                }
            },
        )
    }
}
