/*
 * Builds the handler that reacts to a veterinarian picked during registration. It sets that
 * veterinarian's id as the report's laudist and closes the selection dialog; every other event is
 * ignored.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.shared.window.DialogController

internal fun registrationEventHandler(
    viewModel: EcgAnalysisReportConclusionViewModel,
    selectLaudistDialogController: DialogController,
): suspend (RegistrationAppEvent) -> Unit = handler@{ event ->
    if (event !is RegistrationAppEvent.VeterinarianPicked) return@handler

    viewModel.updateLaudistId(event.id)
    selectLaudistDialogController.close()
}
