/*
 * Keeps one phrase bank per user as a pretty-printed JSON file named after the user id inside the
 * given folder, using okio so the file system can be swapped. `load` reads and decodes it, while
 * `save` encodes it and overwrites the file. Both return a Result, so any failure is captured
 * rather than thrown.
 */
package vet.inpulse.core.client.persistence.phraseBank

import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer
import vet.inpulse.core.client.persistence.persistenceLogModule
import vet.inpulse.core.models.phraseBank.PhraseBank
import vet.inpulse.shared.log.LoggerInterface

class PhraseBankRepositoryImpl(
    private val phraseBankFolder: Path,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : PhraseBankRepository {
    private val json = Json { prettyPrint = true }
    private val logger: LoggerInterface = persistenceLogModule.getLogger("PhraseBankRepositoryImpl")

    override suspend fun load(userId: String): Result<PhraseBank?> = runCatching {
        val filePath = phraseBankFolder / "$userId.json"
        val phraseBankJson = fileSystem.source(filePath)
            .buffer()
            .use { it.readUtf8() }
        logger.v { "Loaded phrase bank JSON: $phraseBankJson" }
        // An empty file gives a successful null instead of a decode error. A missing file instead
        // gives a failed Result, because opening its source throws.
        return@runCatching if (phraseBankJson.isEmpty()) {
            null
        } else {
            json.decodeFromString<PhraseBank>(phraseBankJson)
        }
    }

    override suspend fun save(phraseBank: PhraseBank, userId: String): Result<Unit> = runCatching {
        val phraseBankJson = json.encodeToString(phraseBank)
        logger.v { "Saving phrase bank JSON: $phraseBankJson" }
        val filePath = phraseBankFolder / "$userId.json"
        // Creates or truncates the user's file. `use` closes the buffered sink, which flushes the
        // written JSON.
        fileSystem.sink(filePath)
            .buffer()
            .use { sink -> sink.writeUtf8(phraseBankJson) }
    }

    /**
     * Builds the same path that `load` and `save` use, without touching the file system.
     */
    override fun getUserPhraseBankFilePath(userId: String): Path {
        return phraseBankFolder / "$userId.json"
    }
}
