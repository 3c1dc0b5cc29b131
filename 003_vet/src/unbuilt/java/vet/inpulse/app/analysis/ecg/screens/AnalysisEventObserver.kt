/*
 * Listens for analysis events about the screen's analysis. When a phrase is picked, it adds the
 * phrase to the comments or to the conclusion through the view model. It then closes the matching
 * phrase bank dialog. The two dialog flags are Compose states shared with the screen, and only the
 * flag that matches the phrase usage is cleared. Because observe is a suspend function, it must be
 * called from a coroutine.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.PhraseUsage

internal class AnalysisEventObserver(
    private val analysisEventBus: EcgAnalysisEventBus,
    private val screen: EcgAnalysisReportConclusionScreen,
    private val viewModel: EcgAnalysisReportConclusionViewModel,
    private val openCommentsPhraseBankDialog: MutableState<Boolean>,
    private val openConclusionPhraseBankDialog: MutableState<Boolean>
) {
    suspend fun observe() {
        // The screen's analysis id is passed to the bus together with the handler.
        analysisEventBus.observeEvents(screen.analysisId) {
            // Events other than PhrasePicked match no branch and have no effect.
            when (it) {
                is EcgAnalysisAppEvent.PhrasePicked -> {
                    when (it.usage) {
                        // A picked phrase with no usage changes nothing and leaves both dialogs
                        // open.
                        null -> {}
                        PhraseUsage.COMMENTS -> {
                            viewModel.insertSelectedPhraseIdToComments(it.phraseId)
                            openCommentsPhraseBankDialog.value = false
                        }
                        PhraseUsage.CONCLUSION -> {
                            viewModel.insertSelectedPhraseIdToConclusion(it.phraseId)
                            openConclusionPhraseBankDialog.value = false
                        }
                    }
                }
            }
        }
    }
}
