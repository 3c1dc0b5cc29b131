/*
 * Routes a picked phrase from an analysis event to the report's comments or conclusion, chosen by
 * the event's usage label, and then closes the matching phrase bank dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.core.models.phraseBank.PhraseLabel

internal class PhrasePickedHandler(
    private val viewModel: EcgAnalysisReportConclusionViewModel,
    private val commentsPhraseBankDialogController: DialogController,
    private val conclusionPhraseBankDialogController: DialogController,
) {

    suspend fun invoke(event: EcgAnalysisAppEvent) {
        if (event is EcgAnalysisAppEvent.PhrasePicked) {
            // A null usage is passed as an empty string; any result other than COMMENTS or
            // CONCLUSION goes to the else branch, leaving the view model and both dialogs
            // untouched.
            when (PhraseLabel.fromLabel(event.usage ?: "")) {
                PhraseLabel.COMMENTS -> {
                    viewModel.insertSelectedPhraseIdToComments(event.phraseId)
                    // The dialog closes only after the phrase is inserted.
                    commentsPhraseBankDialogController.close()
                }

                PhraseLabel.CONCLUSION -> {
                    viewModel.insertSelectedPhraseIdToConclusion(event.phraseId)
                    conclusionPhraseBankDialogController.close()
                }

                else -> {}
            }
        }
    }
}
