package vet.inpulse.core.client.phraseBank

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.models.phraseBank.PhraseBank

/**
 * Forwards the user's bank from each snapshot of the handler's cache; snapshots without it emit
 * nothing.
 */
internal class UsersPhraseBankCollector(
    private val userId: String,
    private val phraseBankFlow: FlowCollector<PhraseBank>,
    private val handler: PhraseBankHandlerImpl,
) : FlowCollector<PersistentMap<String, PhraseBank>> {
    override suspend fun emit(value: PersistentMap<String, PhraseBank>) {
        // There is no deduplication: a change for another user emits this user's bank again.
        value[userId]?.let { phraseBankFlow.emit(it) }
    }
}
