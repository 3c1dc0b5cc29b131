/*
 * Listens on the analysis event bus under the screen's reportRequestId and reacts only to
 * PhrasePicked events, ignoring all others.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Appends phrases picked in the phrase bank dialog to the message, then closes the dialog and refocuses the message field.
internal suspend fun SendReportScreen.observeReportEvents(
    analysisEventBus: EcgAnalysisEventBus,
    phraseBankDialogController: DialogController,
    messageFocusRequester: FocusRequester,
    phraseBankPhrases: State<List<PhraseBankItem.V2>>,
    message: MutableState<String>,
) {
    analysisEventBus.observeEvents(reportRequestId) { event ->
        when (event) {
            is EcgAnalysisAppEvent.PhrasePicked -> {
                // The picked id is looked up in the current phrase list; an unknown id appends
                // nothing, but the dialog still closes and focus still moves.
                phraseBankPhrases.value
                    .firstOrNull { it.id == event.phraseId }
                    ?.let { phrase ->
                        val separator = if (message.value.isBlank()) "" else " "
                        // A space is added only when the message already holds non-blank text, so
                        // "Mild" becomes "Mild sinus rhythm", while a whitespace-only "  " becomes
                        // "  sinus rhythm".
                        message.value = "${message.value}$separator${phrase.phrase}"
                    }
                phraseBankDialogController.close()
                // Focus is requested after the dialog is closed.
                messageFocusRequester.requestFocus()
            }

            else -> Unit
        }
    }
}
