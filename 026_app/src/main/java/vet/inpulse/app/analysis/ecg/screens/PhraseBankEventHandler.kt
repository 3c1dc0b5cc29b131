/*
 * Builds the handler that turns a phrase picked in the phrase bank into an insertion into the
 * report's comments or conclusion, then closes the dialog that matches.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.core.models.phraseBank.PhraseLabel

internal fun phraseBankEventHandler(
    viewModel: EcgAnalysisReportConclusionViewModel,
    commentsPhraseBankDialogController: DialogController,
    conclusionPhraseBankDialogController: DialogController,
): suspend (EcgAnalysisAppEvent) -> Unit = handler@{ event ->
    if (event !is EcgAnalysisAppEvent.PhrasePicked) return@handler

    // A null usage is turned into an empty string before the lookup. A label that matches neither
    // COMMENTS nor CONCLUSION goes to else, so the event is dropped and no dialog closes.
    when (PhraseLabel.fromLabel(event.usage.orEmpty())) {
        PhraseLabel.COMMENTS -> {
            // The phrase id is handed to the view model before its dialog is closed.
            viewModel.insertSelectedPhraseIdToComments(event.phraseId)
            commentsPhraseBankDialogController.close()
        }

        PhraseLabel.CONCLUSION -> {
            viewModel.insertSelectedPhraseIdToConclusion(event.phraseId)
            conclusionPhraseBankDialogController.close()
        }

        else -> Unit
    }
}
