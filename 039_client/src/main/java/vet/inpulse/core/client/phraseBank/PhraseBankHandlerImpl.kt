/*
 * Keeps each user's phrase bank in an in-memory map keyed by user id and writes every change
 * through the repository. savePhrase and deletePhrase each build a new V1 bank from the cached one
 * and pass it to savePhraseBank. savePhraseBank changes the cache only after the repository save
 * succeeds. isTagAlreadyExist reads only the cache. Default phrases can also be read from a
 * bundled semicolon-separated CSV file.
 */
package vet.inpulse.core.client.phraseBank

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepository
import vet.inpulse.core.client.resources.Res
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.core.models.phraseBank.toV2
import vet.inpulse.core.staticData.extractCsvAsList
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule

internal class PhraseBankHandlerImpl(
    internal val repository: PhraseBankRepository,
    internal val synchronizer: PhraseBankSynchronizer,
    private val clock: Clock = Clock.System
) : PhraseBankHandler, KoinComponent {

    internal val logger: LoggerInterface = coreLogModule.getLogger("PhraseBankHandlerImpl")

    /**
     * Cache of banks per user id. Each write replaces the whole persistent map with a new one from
     * put, so collectors of the StateFlow see a new value. A user with no entry is treated as
     * having an empty bank.
     */
    internal val phraseBanks = MutableStateFlow<PersistentMap<String, PhraseBank>>(persistentMapOf())

    override fun getUsersPhraseBank(userId: String): Flow<PhraseBank> = flow {
        // Loads the user's bank now and after every synchronizer download, and emits it whenever
        // the cached map changes
        collectUsersPhraseBank(this@PhraseBankHandlerImpl, userId)
    }

    override suspend fun savePhrase(id: Uuid, phrase: String, tag: String?, labels: List<PhraseLabel>, userId: String): Result<Unit> {
        val currentBank = phraseBanks.value[userId] ?: PhraseBank.V1(emptyList())
        val currentPhrase = currentBank.phrases.firstOrNull { it.id == id }
        // An existing item keeps its creation time while its text, tag and labels change; a new
        // item takes the current time. A null tag clears an existing tag but becomes an empty
        // string on a new item.
        val now = clock.now().toEpochMilliseconds()
        val newPhrase = when (currentPhrase) {
            is PhraseBankItem.V1 -> currentPhrase.toV2().copy(
                phrase = phrase,
                tag = tag?.lowercase(),
                labels = labels,
                dateModified = now
            )

            is PhraseBankItem.V2 -> currentPhrase.copy(
                phrase = phrase,
                tag = tag?.lowercase(),
                labels = labels,
                dateModified = now
            )

            null -> PhraseBankItem.V2(
                id = id,
                phrase = phrase,
                tag = tag?.lowercase().orEmpty(),
                labels = labels,
                dateCreated = now,
                dateModified = now
            )
        }
        // Drops any item with the same id and then appends the new one, so ids stay unique and an
        // edited phrase moves to the end. For example, editing A in [A, B] gives [B, A']. The bank
        // is always wrapped as V1, whatever versions its items have.
        val newPhrases = currentBank.phrases.filter { it.id != id } + newPhrase
        val result = PhraseBank.V1(phrases = newPhrases)
        return savePhraseBank(result, userId)
    }

    override suspend fun deletePhrase(id: Uuid, userId: String): Result<Unit> {
        val currentBank = phraseBanks.value[userId] ?: PhraseBank.V1(emptyList())
        // An id that is not present leaves the list unchanged, but the bank is still saved again.
        val newPhrases = currentBank.phrases.filter { it.id != id }
        val result = PhraseBank.V1(phrases = newPhrases)
        return savePhraseBank(result, userId)
    }

    override fun isTagAlreadyExist(tag: String?, userId: String): Boolean {
        // Null or blank tags never count as taken, and the method answers false when the user's
        // bank is not cached. Both sides are lowercased, so "Cardio" matches a stored "cardio".
        if (tag.isNullOrBlank()) return false
        return (phraseBanks.value[userId]?.phrases?.any { when(it) { is PhraseBankItem.V1 -> it.tag?.lowercase() == tag.lowercase()
            is PhraseBankItem.V2 -> it.tag?.lowercase() == tag.lowercase() } }) ?: false
    }

    private suspend fun savePhraseBank(rawStoredData: PhraseBank, userId: String): Result<Unit> {
        // The repository is written first. On failure the cache keeps the previous bank and the
        // failing Result is returned as is.
        val result = repository.save(rawStoredData, userId)
        if (result.isSuccess) {
            phraseBanks.update { it.put(userId, rawStoredData) }
        }

        return result
    }

    /**
     * Imports the default phrases from the bundled CSV file and converts them to [PhraseBankItem]s
     */
    internal suspend fun importDefaultPhrasesFromResources(): List<PhraseBankItem> {
        // The resource bytes are copied into an okio Buffer so they can be passed to the CSV
        // reader.
        val source = okio.Buffer()
        val bytes = Res.readBytes(DEFAULT_PHRASES_FILE)
        source.write(bytes)

        // Column 0 of each row becomes the lowercased tag and column 1 becomes the phrase. Each
        // row gets a random id, so every import creates new ids. The clock is read twice per row,
        // so the created and modified times can differ slightly.
        return extractCsvAsList(source, ";", false) {
            PhraseBankItem.V1(
                id = Uuid.random(),
                tag = it[0].lowercase(),
                phrase = it[1],
                dateCreated = clock.now().toEpochMilliseconds(),
                dateModified = clock.now().toEpochMilliseconds()
            )
        }
    }

    private companion object {
        private const val DEFAULT_PHRASES_FILE = "files/phrases-default.csv"
    }
}
