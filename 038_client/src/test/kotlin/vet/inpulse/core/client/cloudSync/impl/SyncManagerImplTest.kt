/*
 * Runs whole synchronizations end to end against a freshly migrated in-memory database and a Ktor
 * MockEngine that plays the server. Rows are seeded through SyncDBConnectorImpl over the same
 * database the manager reads, and the tests check the emitted progress list, the recorded request
 * paths and the rows afterwards. setUp starts a Koin context that supplies a SyncDBConnector per
 * organization id, and tearDown stops it, so each test gets a fresh context. The mock server
 * confirms every uploaded id with server time 500, and an optional hook can throw for chosen paths
 * to simulate losing the network mid-sync.
 */
package vet.inpulse.core.client.cloudSync.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import vet.inpulse.core.client.apis.AccessToken
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.datasync.impl.DataSyncApiKtor
import vet.inpulse.core.client.apis.incloud.impl.IncloudApiKtor
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSyncResult
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.Organization
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.staticData.StaticDataDBConnectorImpl
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.client.database.synchronization.SyncDBConnectorImpl
import vet.inpulse.core.client.database.transacter.createDatabaseTransacter
import vet.inpulse.core.client.shared.cloud.impl.ClientFileDownloader
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.sqlite.SqlDriverFactory
import vet.inpulse.sqlite.migrateDatabase
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid

/**
 * Runs whole synchronizations against a real in-memory database and a scripted server.
 */
class SyncManagerImplTest {

    /**
     * The only organization inserted in setUp; every seeded row and every sync uses this id.
     */
    private val org = Uuid.parse("00000000-0000-0000-0000-0000000000aa")
    private val patientId = Uuid.parse("00000000-0000-0000-0000-000000000001")
    /**
     * Sent with every mock response so the Ktor clients decode the bodies as JSON.
     */
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private lateinit var database: DatabaseInpulse
    private lateinit var folder: Path
    /**
     * Encoded path of every request in arrival order, so a test can prove that a later step's
     * endpoint was never called.
     */
    private val requests = mutableListOf<String>()

    @BeforeTest
    fun setUp() = runBlocking {
        // Each test gets its own in-memory driver, so no rows carry over between tests.
        val driver = SqlDriverFactory.inMemory()
        migrateDatabase(driver, DatabaseInpulse.Schema, InpulseLogger.register("sync-test").getLogger("SQL"))
        database = createDatabaseTransacter(driver)
        // The organization row is stored before any test seeds rows that carry its id.
        database.generalQueries.insertOrganization(Organization(org))
        folder = Files.createTempDirectory("sync-test").toOkioPath()
        startKoin {
            // The factory takes the organization id as a parameter, so each lookup builds a
            // connector bound to that id over the shared test database.
            modules(module { factory<SyncDBConnector> { (orgId: Uuid) -> SyncDBConnectorImpl(database, orgId) } })
        }
        // runBlocking returns its last expression, so ending with Unit gives setUp the Unit return
        // type the test runner expects.
        Unit
    }

    @AfterTest
    fun tearDown() {
        // Stopping Koin here lets the next test's startKoin succeed, since Koin refuses to start
        // while a context is already running.
        stopKoin()
        FileSystem.SYSTEM.deleteRecursively(folder)
    }

    /**
     * Always offers the same current token and never refreshes, so no request is retried with a
     * new token.
     */
    private val tokens = object : AccessTokenRefresher {
        override suspend fun refreshTokenOrNull(): AccessToken? = null
        override fun currentTokenOrNull() = AccessToken("t1")
    }

    private val phraseBank = object : PhraseBankSynchronizer {
        override val onDownload = MutableSharedFlow<Unit>()
        // Always reports no changes, so the phrase bank step finishes without a download.
        override suspend fun synchronizeUserPhraseBank(userId: String, file: Path) = PhraseBankSyncResult.Success.NoChanges
    }

    /**
     * Every entity sync answers that each uploaded element was saved at server time 500; static data
     * and report requests are empty. [fail] may throw for chosen paths.
     */
    private fun server(fail: (String) -> Unit = {}) = MockEngine { request ->
        val path = request.url.encodedPath
        // The path is recorded before the fail hook runs, so a request that throws still shows up
        // in requests.
        requests += path
        fail(path)
        // Entity sync endpoints get an echo of their upload, the static data version check gets an
        // empty object, and every other path gets an empty array.
        when {
            path.endsWith("/sync") -> respond(syncAnswer(request), HttpStatusCode.OK, json)
            path.endsWith("/static_data/db_versions") -> respond("{}", HttpStatusCode.OK, json)
            else -> respond("[]", HttpStatusCode.OK, json)
        }
    }

    /**
     * Reads the ids from the upload's clientList and marks each as saved at time 500; the cast
     * assumes the client sends its body as TextContent. For ids a and b the answer holds two
     * updateSyncTime entries, each with serverSyncTime 500, and an empty clientList gives an empty
     * updateSyncTime.
     */
    private fun syncAnswer(request: HttpRequestData): String {
        val ids = Json.parseToJsonElement((request.body as TextContent).text).jsonObject["clientList"]!!.jsonArray
            .map { it.jsonObject["id"]!!.jsonPrimitive.content }
        val synced = ids.joinToString(",") { """{"id":"$it","serverSyncTime":500}""" }
        return """{"type":"V1","syncTime":500,"downloadList":[],"updateSyncTime":[$synced],"rejected":[],"failedToSave":[]}"""
    }

    /**
     * All three HTTP clients wrap the same engine, so every request from every API passes through
     * the recorder and the fail hook.
     */
    private fun manager(engine: MockEngine) = SyncManagerImpl(
        staticDataRepo = StaticDataDBConnectorImpl(database),
        dataSyncApi = DataSyncApiKtor(HttpClient(engine), tokens, Url("http://127.0.0.1:9/datasync/")),
        incloudApi = IncloudApiKtor(HttpClient(engine), tokens, Url("http://127.0.0.1:9/incloud/")),
        phraseBankSynchronizer = phraseBank,
        fileDownloader = ClientFileDownloader(HttpClient(engine)),
        ecgAnalysisFolder = folder / "analysis",
        recordDataFolder = folder / "records",
        phraseBankFolder = folder / "phrases",
        fileSystem = FileSystem.SYSTEM,
    )

    private suspend fun seedPatient() {
        // getOrThrow makes a seeding failure end the test at once instead of surfacing later as an
        // unrelated sync result.
        SyncDBConnectorImpl(database, org).savePatient(
            PatientEntity(
                id = patientId, name = "Rex", ownerName = null, gender = 0, speciesId = null, breedId = null,
                birthDate = null, weight = null, orgId = org, lastModified = 100, deleted = false,
                customSpecies = null, customBreed = null, ownerId = null, serverLastSyncTime = 0,
                syncError = null, extraData = null,
            )
        ).getOrThrow()
    }

    /** The step types in the order each was first reported. */
    private fun List<SyncProgress>.stepOrder(): List<SyncStepType> =
        flatMap { progress -> progress.steps.map { it.type } }.distinct()

    @Test
    fun aFullSyncRunsTheStepsInDependencyOrderAndUploadsLocalChanges() = runBlocking {
        seedPatient()
        val eventId = Uuid.parse("00000000-0000-0000-0000-000000000002")
        SyncDBConnectorImpl(database, org).saveMonitorEvent(
            MonitorEventEntity(eventId, null, org, "Bolus extra", 100, 1, false, 100, 0, null)
        ).getOrThrow()
        val manager = manager(server())

        // toList collects until the flow completes, so the last element is the final Completed or
        // Failed state.
        val progress = manager.synchronizeDatabase(org, "user-1", uploadRecordData = false).toList()

        val done = assertIs<SyncProgress.Completed>(progress.last())
        assertTrue(done.success, done.steps.toString())
        val order = progress.stepOrder()
        // at asserts that each step is present, because a missing step gives index -1, which would
        // pass the "before" checks by accident.
        fun at(type: SyncStepType) = order.indexOf(type).also { assertTrue(it >= 0, "$type missing from $order") }
        val firstGroup = listOf(SyncStepType.STATIC_DATA, SyncStepType.ESTABLISHMENT, SyncStepType.VETERINARIAN, SyncStepType.OWNER)
        val records = listOf(SyncStepType.ANESTHETIC_RECORD, SyncStepType.NIBP_RECORD, SyncStepType.ECG_RECORD)
        val recordData = listOf(SyncStepType.DRUG_INFUSION, SyncStepType.MONITOR_EVENT, SyncStepType.NIBP_RESULT)
        val last = listOf(SyncStepType.ECG_REPORT_ANALYSIS, SyncStepType.ECG_REPORT_REQUEST, SyncStepType.PHRASE_BANK)
        // Together these four checks give the dependency chain: the first group, then PATIENT,
        // then the record types, then their data, then the report and phrase bank steps.
        assertTrue(firstGroup.all { at(it) < at(SyncStepType.PATIENT) }, order.toString())
        assertTrue(records.all { at(it) > at(SyncStepType.PATIENT) }, order.toString())
        assertTrue(recordData.all { step -> records.all { at(it) < at(step) } }, order.toString())
        assertTrue(last.all { step -> recordData.all { at(it) < at(step) } }, order.toString())
        // uploadRecordData is false, so the record data step must never be reported.
        assertTrue(SyncStepType.RECORD_DATA !in order)

        val patientStep = done.steps.filterIsInstance<SyncStep.Completed>().single { it.type == SyncStepType.PATIENT }
        // Exactly the one seeded patient was uploaded.
        assertEquals(1, patientStep.sent)
        val stored = SyncDBConnectorImpl(database, org).loadPatient(patientId).getOrThrow()
        // 500 is the serverSyncTime the mock server returned, written back to the stored patient.
        assertEquals(500, assertNotNull(stored).serverLastSyncTime)
        // A monitor event is marked synced in its own table, so it is not uploaded again.
        assertEquals(500, SyncDBConnectorImpl(database, org).loadMonitorEvent(eventId).getOrThrow().serverLastSyncTime)
        // lastSync gains the organization only after a successful run.
        assertTrue(org in manager.lastSync.value)
    }

    @Test
    fun aNetworkFailureEndsTheSyncEarlyWithoutLaterSteps() = runBlocking {
        seedPatient()
        // The IOException is thrown inside the engine for the patients endpoint only, so steps
        // before PATIENT run normally.
        val manager = manager(server { path -> if (path.endsWith("/patients/sync")) throw java.io.IOException("offline") })

        val progress = manager.synchronizeDatabase(org, "user-1", uploadRecordData = false).toList()

        val failed = assertIs<SyncProgress.Failed>(progress.last())
        // An IOException from the transport is reported as a network failure.
        assertEquals(SyncErrorCause.NETWORK, failed.cause)
        // No step is left shown as running once the sync has failed.
        assertTrue(failed.steps.none { it is SyncStep.Running }, failed.steps.toString())
        // DRUG_INFUSION comes after PATIENT, so it must be neither reported nor requested after
        // the failure.
        assertTrue(SyncStepType.DRUG_INFUSION !in progress.stepOrder())
        assertTrue(requests.none { it.endsWith("/drug_infusions/sync") })
        // A failed run does not record a last sync time for the organization.
        assertTrue(manager.lastSync.value.isEmpty())
    }
}
