/*
 * Listens for phrase picks on the report request's event bus and appends the matching phrase to
 * the message. After each pick it closes the phrase-bank dialog and returns focus to the message
 * field.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import vet.inpulse.app.shared.analysis.EcgAnalysisAppEvent
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.core.models.phraseBank.PhraseBankItem

internal suspend fun observePhrasePicks(
    screen: SendReportScreen,
    analysisEventBus: EcgAnalysisEventBus,
    phraseBankDialogController: DialogController,
    messageFocusRequester: FocusRequester,
    phraseBankPhrases: State<List<PhraseBankItem>>,
    messageState: MutableState<String>,
) {
    // Only PhrasePicked events are acted on, and all other events are ignored.
    analysisEventBus.observeEvents(screen.reportRequestId) { event ->
        if (event is EcgAnalysisAppEvent.PhrasePicked) {
            // The id is matched against the phrase list as it stands when the event arrives.
            val phrase = phraseBankPhrases.value.firstOrNull { it.id == event.phraseId }
            if (phrase != null) {
                // Append the picked phrase, separated by a space unless the message is still blank
                val separator = if (messageState.value.isBlank()) "" else " "
                // For example, "Sinus rhythm" plus the phrase "no ectopy" gives "Sinus rhythm no
                // ectopy", while an empty message becomes just "no ectopy".
                messageState.value = messageState.value + separator + phrase.phrase
            }
            // This runs even when no phrase matched, so an unknown id still closes the dialog.
            phraseBankDialogController.close()
            messageFocusRequester.requestFocus()
        }
    }
}
