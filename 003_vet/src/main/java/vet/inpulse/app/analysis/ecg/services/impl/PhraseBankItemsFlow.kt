/*
 * Wraps a PhraseBank flow so that collectors receive only each bank's phrase list; the flow stays
 * cold and does nothing until collect is called.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * [kotlinx.coroutines.flow.Flow] which maps [PhraseBank] to [PhraseBankItem] list
 */

internal class PhraseBankItemsFlow(
    private val upstream: Flow<PhraseBank>
): Flow<List<PhraseBankItem>> {
    override suspend fun collect(
        collector: FlowCollector<List<PhraseBankItem>>
    ) {
        // Every upstream emission passes through PhraseBankItemsCollector, which suspends until
        // the downstream collector has taken the list.
        upstream.collect(
            collector = PhraseBankItemsCollector(collector)
        )
    }
}
