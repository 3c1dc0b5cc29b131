/*
 * Wraps a phrase bank flow so that collectors receive each bank's phrase list instead of the bank
 * itself.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Maps each emitted phrase bank to its list of phrases
class PhraseBankPhrasesFlow(
    private val source: Flow<PhraseBank>,
) : Flow<List<PhraseBankItem>> {
    /**
     * Each call collects the source anew, and each emit waits until the downstream collector has
     * taken the list.
     */
    override suspend fun collect(collector: FlowCollector<List<PhraseBankItem>>) {
        source.collect { bank ->
            collector.emit(bank.phrases)
        }
    }
}
