/*
 * Tests persistence end to end against real files in a temporary folder. The first test builds a
 * Koin graph from persistenceKoinModule, saves a patient through it, and reads the patient back
 * through a second graph over the same folder, so the data has to come from the database file. The
 * second test drives a phrase bank handler over a file repository, with a synchronizer that always
 * reports NoChanges. Phrases therefore come only from the local defaults and the files saved by
 * the handler.
 */
package vet.inpulse.core.client.persistence

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSyncResult
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepository
import vet.inpulse.core.client.persistence.phraseBank.PhraseBankRepositoryImpl
import vet.inpulse.core.client.phraseBank.PhraseBankHandlerImpl
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.shared.models.Locale
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid

class ClientPersistenceTest {

    /**
     * Root for every folder the module is given; the database file, the analysis, records and
     * phrases folders all sit under it and are deleted after each test.
     */
    private val folder: Path = Files.createTempDirectory("client-persistence").toOkioPath()

    @AfterTest
    fun tearDown() {
        FileSystem.SYSTEM.deleteRecursively(folder)
    }

    /**
     * koinApplication builds a standalone application rather than starting a global one, so each
     * call gives an independent graph over the same folders.
     */
    private fun koin(): Koin = koinApplication {
        modules(
            persistenceKoinModule(
                databaseFolder = folder,
                ecgAnalysisFolder = folder / "analysis",
                recordDataFolder = folder / "records",
                phraseBankFolder = folder / "phrases",
                locale = Locale("pt", "BR"),
                fileSystem = FileSystem.SYSTEM,
            )
        )
    }.koin

    /**
     * speciesId 3 matches the species the test saves, so loadFullPatient can attach it; ownerId is
     * null, so no owner is expected.
     */
    private fun patient(id: Uuid) = Patient(
        name = "Rex", ownerName = null, gender = Gender.MALE, speciesId = 3, customSpecies = null, breedId = null,
        customBreed = null, birthDate = null, weight = 12f, id = id, ownerId = null, deleted = false,
        lastModified = 1, serverSyncTime = 0, syncError = null, extraData = null,
    )

    @Test
    fun aSavedPatientComesBackWithItsSpeciesFromTheDatabaseFile() = runBlocking {
        val org = Uuid.random()
        val id = Uuid.random()
        val first = koin().get<ClientDataRepository>()
        // getOrThrow turns each failed Result into an exception, so the test stops at the step
        // that failed.
        first.changeOrganization(org).getOrThrow()
        // The English name is the second argument, which is why the later check expects en to be
        // "Dog".
        first.saveSpecies(listOf(Species(3, "Cão", "Dog", "Perro", true))).getOrThrow()
        first.savePatient(patient(id)).getOrThrow()

        // A second graph opens the same database file, so the data outlives the first one.
        val reopened = koin().get<ClientDataRepository>()
        val full = reopened.loadFullPatient(id).getOrThrow()

        assertEquals("Rex", full?.patient?.name)
        assertEquals("Dog", full?.species?.en)
        assertNull(full?.owner)
        // An unknown id gives a successful null rather than a failure.
        assertNull(reopened.loadFullPatient(Uuid.random()).getOrThrow())
        // Only the database file and the analysis and phrases folders are checked; the records
        // folder is not.
        assertTrue(FileSystem.SYSTEM.exists(folder / "inpulse-db.sqlite"))
        assertTrue(FileSystem.SYSTEM.exists(folder / "analysis") && FileSystem.SYSTEM.exists(folder / "phrases"))
    }

    /**
     * Synchronizer that never reaches a server: every call returns NoChanges, and nothing in this
     * class emits on onDownload.
     */
    private val synchronizer = object : PhraseBankSynchronizer {
        override val onDownload = MutableSharedFlow<Unit>()
        override suspend fun synchronizeUserPhraseBank(userId: String, file: Path) = PhraseBankSyncResult.Success.NoChanges
    }

    @Test
    fun aUserWithoutPhrasesStartsFromTheDefaultsAndSavedPhrasesPersist() = runBlocking {
        // The repository is rooted at the temporary folder itself, not at the phrases subfolder
        // that the Koin module uses.
        val repository: PhraseBankRepository = PhraseBankRepositoryImpl(folder)
        val handler = PhraseBankHandlerImpl(repository, synchronizer)

        // A user with no saved phrases gets the default list as the first emission.
        val defaults = handler.getUserPhrases("u1").first()
        assertTrue(defaults.isNotEmpty())
        assertTrue(defaults.all { it.tag == it.tag?.lowercase() }, defaults.toString())

        val id = Uuid.random()
        // The tag is passed as "Ritmo" and is expected back lowercased as "ritmo".
        handler.savePhrase(id, "Ritmo sinusal.", "Ritmo", listOf(PhraseLabel.CONCLUSION), "u1").getOrThrow()

        // A second handler over the same repository waits until the new phrase shows up, which
        // shows the phrase was written to storage and not only held in the first handler.
        val reloaded = PhraseBankHandlerImpl(repository, synchronizer).getUserPhrases("u1").first { list -> list.any { it.id == id } }
        val saved = reloaded.single { it.id == id }
        assertEquals("ritmo", saved.tag)
        assertEquals(listOf(PhraseLabel.CONCLUSION), saved.labels)
        // The saved phrase is added to the defaults instead of replacing them.
        assertEquals(defaults.size + 1, reloaded.size)
        // Tag lookup ignores case, so "RITMO" finds "ritmo", while a blank tag matches nothing.
        assertTrue(handler.isTagAlreadyExist("RITMO", "u1"))
        assertFalse(handler.isTagAlreadyExist("  ", "u1"))
    }
}
