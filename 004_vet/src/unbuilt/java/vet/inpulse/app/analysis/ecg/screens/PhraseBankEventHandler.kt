/*
 * Routes a phrase picked from the phrase bank into the report text it was picked for, then closes
 * that usage's dialog.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.window.DialogController

internal fun handlePhraseBankEvent(
  event: EcgAnalysisAppEvent,
  viewModel: EcgAnalysisReportConclusionViewModel,
  commentsPhraseBankDialogController: DialogController,
  conclusionPhraseBankDialogController: DialogController
) {
  // Events of any other type are ignored.
  if (event is EcgAnalysisAppEvent.PhrasePicked) {
    when (event.usage) {
      PhraseUsage.COMMENTS -> {
        viewModel.insertSelectedPhraseIdToComments(event.phraseId)
        commentsPhraseBankDialogController.close()
      }
      PhraseUsage.CONCLUSION -> {
        viewModel.insertSelectedPhraseIdToConclusion(event.phraseId)
        conclusionPhraseBankDialogController.close()
      }
      // A pick with no usage matches neither text, so nothing is inserted and both dialogs stay
      // open.
      null -> Unit
    }
  }
}
