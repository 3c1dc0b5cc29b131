package vet.inpulse.core.client.phraseBank

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import vet.inpulse.core.models.phraseBank.PhraseBank

/**
 * Reloads the user's phrase bank from the repository into the handler's cache, once when
 * collection starts and again after every synchronizer download. With no stored bank (no file
 * yet, or an empty one) the user starts from the bundled default phrases, kept in memory until
 * the first save writes them.
 */
internal class PhraseBankDownloadCollector(
    private val handler: PhraseBankHandlerImpl,
    private val userId: String,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A failed load is logged at debug level only and handled as no stored bank.
        val stored = handler.repository.load(userId)
            .onFailure { handler.logger.d { "User: $userId - no stored phrase bank: ${it.message}" } }
            .getOrNull()
        // The default bank is rebuilt from resources on every emit that finds no stored bank.
        val phraseBank = stored ?: PhraseBank.V1(handler.importDefaultPhrasesFromResources())
        // The persistent map's put returns a new map, and update swaps it atomically, so
        // concurrent updates are not lost.
        handler.phraseBanks.update { it.put(userId, phraseBank) }
    }
}
