/*
 * Routes a phrase-bank pick from the ECG analysis event stream into either the report conclusion
 * or the comments on the view model, then closes the phrase bank dialog once the phrase has been
 * inserted.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.window.DialogController

internal suspend fun handlePhraseBankEvent(
    event: EcgAnalysisAppEvent,
    viewModel: EcgAnalysisReportConclusionViewModel,
    phraseBankDialogController: DialogController,
) {
    // Every other event type falls through with no effect, so this can be called with any event
    // from the stream.
    if (event is EcgAnalysisAppEvent.PhrasePicked) {
        when (event.usage) {
            PhraseUsage.CONCLUSION -> {
                viewModel.insertSelectedPhraseIdToConclusion(phraseId = event.phraseId)
                phraseBankDialogController.close()
            }
            PhraseUsage.COMMENTS -> {
                viewModel.insertSelectedPhraseIdToComments(phraseId = event.phraseId)
                phraseBankDialogController.close()
            }
            // A pick without a usage leaves the dialog open and inserts nothing.
            null -> {}
        }
    }
}
