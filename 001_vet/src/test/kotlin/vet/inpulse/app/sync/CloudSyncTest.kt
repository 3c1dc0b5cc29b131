package vet.inpulse.app.sync

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.syncToEnd
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.stubs.backend.BackendStubConfig

/** J17: organization data synced through the program's sync starter and SyncManagerImpl. */
class CloudSyncTest {
    // One server state for both program sessions, as one backend seen from two computers.
    private val stateFile = Files.createTempDirectory("sync-backend").resolve("state.json")

    @AfterTest
    fun cleanUp() {
        stateFile.parent.toFile().deleteRecursively()
    }

    private fun session() = AppTestEnvironment(BackendStubConfig(port = 0, stateFile = stateFile))

    @Test
    fun dataCreatedInOneSessionReachesTheServerAndASecondFreshSession() = runBlocking<Unit> {
        // Both ids are fixed before the first session so that the second session can look up the
        // same rows.
        val patientId = Uuid.random()
        val ownerId = Uuid.random()
        session().use { first ->
            val org = first.signInToClinic().id.toUuid()
            // The program syncs once the clinic is chosen, which brings the species table.
            first.syncToEnd(org).let { assertIs<SyncProgress.Completed>(it, it.toString()) }
            val db = first.koin.get<ClientDataRepository>()
            val now = System.currentTimeMillis()
            // getOrThrow makes a failed save fail here and not later during the sync.
            db.saveOwner(Owner("Maria Silva", Gender.FEMALE, null, listOf("11999998888"), "maria@example.com", null, ownerId, false, now, 0, null, null)).getOrThrow()
            // The patient points at ownerId, so the second session's loadFullPatient can return
            // the owner with it.
            db.savePatient(
                Patient("Rex", null, Gender.MALE, 1, null, null, null, null, 4.5f, patientId, ownerId, false, now, 0, null, null)
            ).getOrThrow()

            // This second run is the one that uploads the new rows, and done.steps is the message
            // if it did not succeed.
            val done = first.syncToEnd(org).let { assertIs<SyncProgress.Completed>(it, it.toString()) }
            assertTrue(done.success, done.steps.toString())
            // After this successful run, lastSync must contain the clinic's id.
            assertTrue(org in first.koin.get<SyncManager>().lastSync.value)
            // The server keeps the uploaded rows of the clinic, and the local rows carry its sync time.
            val serverPatient = first.backend.backend.store.read { it.records["$org/patients"]?.get(patientId.toString()) }
            assertEquals("Rex", assertNotNull(serverPatient)["name"]?.jsonPrimitive?.content)
            assertTrue(first.backend.backend.store.read { it.records["$org/owners"].orEmpty().containsKey(ownerId.toString()) })
            // A positive serverSyncTime shows that the local row was updated after the upload.
            assertTrue(assertNotNull(db.loadFullPatient(patientId).getOrThrow()).patient.serverSyncTime > 0)
        }

        // A new computer: empty home and database, same user and clinic.
        session().use { second ->
            val org = second.signInToClinic().id.toUuid()
            val db = second.koin.get<ClientDataRepository>()
            // null here proves that the rows checked later come from the server and not from this
            // new database.
            assertEquals(null, db.loadFullPatient(patientId).getOrThrow())

            val done = second.syncToEnd(org).let { assertIs<SyncProgress.Completed>(it, it.toString()) }
            assertTrue(done.success, done.steps.toString())
            // loadFullPatient returns the patient together with its owner, so one load checks that
            // both rows arrived.
            val full = assertNotNull(db.loadFullPatient(patientId).getOrThrow())
            assertEquals("Rex", full.patient.name)
            assertEquals(4.5f, full.patient.weight)
            assertEquals("Maria Silva", full.owner?.name)
        }
    }

    @Test
    fun theDrawerCountsOnlyEditsNewerThanTheLastSyncAsPending() = runBlocking<Unit> {
        session().use { program ->
            val org = program.signInToClinic().id.toUuid()
            val root = program.koin.get<RootViewModel>()
            val db = program.koin.get<ClientDataRepository>()
            // A first sync sets the baseline that later edits are measured against.
            program.syncToEnd(org)
            val now = System.currentTimeMillis()
            // The saved owner is kept so that it can be copied for the edit further down.
            val owner = db.saveOwner(Owner("Maria Silva", null, null, emptyList(), null, null, Uuid.random(), false, now, 0, null, null)).getOrThrow()
            // The new owner is newer than the last sync, so the drawer must report pending
            // changes.
            withTimeout(10.seconds) { root.hasPendingChanges.first { it } }

            assertIs<SyncProgress.Completed>(program.syncToEnd(org))
            // After the sync nothing is newer than it, so the flag must fall back to false.
            withTimeout(10.seconds) { root.hasPendingChanges.first { !it } }

            // The copy gets the current time as lastModified, which is what makes this edit newer
            // than the last sync again.
            db.saveOwner(owner.copy(address = "Rua A, 10", lastModified = System.currentTimeMillis())).getOrThrow()
            withTimeout(10.seconds) { root.hasPendingChanges.first { it } }
        }
    }
}
