/*
 * Keeps each user's phrase bank as a pretty-printed JSON file, userId.json, in a single folder,
 * read and written through an injectable okio FileSystem. Load and save run inside runCatching, so
 * I/O and JSON errors come back as a failed Result rather than being thrown.
 */
package vet.inpulse.core.client.persistence.phraseBank

import kotlin.Result
import kotlin.Unit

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
): PhraseBankRepository {

    private val json = Json { prettyPrint = true }
    private val logger: LoggerInterface = persistenceLogModule.getLogger("PhraseBankRepositoryImpl")

    override suspend fun load(userId: String): Result<PhraseBank?> = runCatching {
        val filePath = phraseBankFolder.resolve("$userId.json")
        val phraseBankJson = fileSystem.source(filePath).buffer().use { source ->
            source.readUtf8()
        }
        logger.v { "Loaded phrase bank JSON: $phraseBankJson" }

        // An empty file counts as having no phrase bank, so load succeeds with null instead of
        // failing on a parse error.
        if (phraseBankJson.isEmpty()) {
            null
        } else {
            json.decodeFromString(PhraseBank.serializer(), phraseBankJson)
        }
    }

    override suspend fun save(phraseBank: PhraseBank, userId: String): Result<Unit> = runCatching {
        val phraseBankJson = json.encodeToString(PhraseBank.serializer(), phraseBank)
        logger.v { "Saving phrase bank JSON: $phraseBankJson" }
        val filePath = phraseBankFolder.resolve("$userId.json")
        // Only the file is opened here, so phraseBankFolder must already exist.
        fileSystem.sink(filePath).buffer().use { sink ->
            sink.writeUtf8(phraseBankJson)
        }
    }

    override fun getUserPhraseBankFilePath(userId: String): Path {
        return phraseBankFolder.resolve("$userId.json")
    }
}
