/*
 * Adapts a collector of phrase lists so that an upstream flow can emit whole PhraseBank values
 * into it.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * [kotlinx.coroutines.flow.FlowCollector] which maps [PhraseBank] to [PhraseBankItem] list
 */

internal class PhraseBankItemsCollector<T>(
    private val collector: FlowCollector<List<PhraseBankItem>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a PhraseBank, or the cast throws; only its phrases are forwarded
        // downstream.
        collector.emit((value as PhraseBank).phrases)
    }
}
