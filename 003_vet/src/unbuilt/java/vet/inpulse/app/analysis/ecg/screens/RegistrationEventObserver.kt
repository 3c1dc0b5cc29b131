/*
 * Listens for registration events about the screen's analysis. When a veterinarian is picked, it
 * stores that id as the laudist through the view model and closes the laudist selection dialog.
 * Because observe is a suspend function, it must be called from a coroutine.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.RegistrationAppEvent

internal class RegistrationEventObserver(
    private val registrationEventBus: RegistrationAppEventBus,
    private val screen: EcgAnalysisReportConclusionScreen,
    private val viewModel: EcgAnalysisReportConclusionViewModel,
    private val openSelectLaudistDialog: MutableState<Boolean>
) {
    suspend fun observe() {
        registrationEventBus.observeEvents(screen.analysisId) {
            // Registration events other than VeterinarianPicked match no branch and are ignored.
            when (it) {
                is RegistrationAppEvent.VeterinarianPicked -> {
                    viewModel.updateLaudistId(it.id)
                    // The dialog flag is a Compose state shared with the screen, so clearing it
                    // after the id is stored hides the dialog.
                    openSelectLaudistDialog.value = false
                }
            }
        }
    }
}
