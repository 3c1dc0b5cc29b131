/*
 * Forwards the phrases of each emitted PhraseBank to a downstream collector, cast without a
 * runtime check to the chosen iterable type.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.phraseBank.PhraseBank

class PhraseBankPhrasesCollector<T : Iterable<*>>(
    private val downstream: FlowCollector<T>
) : FlowCollector<PhraseBank> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: PhraseBank) {
        downstream.emit(value.phrases as T)
    }
}
