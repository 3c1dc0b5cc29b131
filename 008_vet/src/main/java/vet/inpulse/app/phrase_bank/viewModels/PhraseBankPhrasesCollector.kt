package vet.inpulse.app.phrase_bank.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.phraseBank.PhraseBank

// Forwards the phrase list of each emitted phrase bank downstream.
class PhraseBankPhrasesCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: any emitted value that is not a PhraseBank throws ClassCastException
        // here.
        val phraseBank: PhraseBank = value as PhraseBank
        val phrases = phraseBank.phrases
        // Downstream receives only the phrases, never the bank itself.
        return downstream.emit(phrases)
    }
}
