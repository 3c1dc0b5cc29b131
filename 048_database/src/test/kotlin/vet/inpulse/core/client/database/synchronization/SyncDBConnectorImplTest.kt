/*
 * Exercises the sync connector for one organization against a test database that holds two
 * organizations. It covers which local rows are offered for upload and when they leave that queue,
 * and how a row saved from the server overwrites the local one in place. It also covers how failed
 * downloads and failed uploads are listed apart, when a finished record's data file is due, and
 * how monitor events and telemedicine report requests carry the same sync state.
 */
package vet.inpulse.core.client.database.synchronization

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.Organization
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.newTestDatabase
import vet.inpulse.core.client.database.patientEntity
import vet.inpulse.core.client.database.recordEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequestState

class SyncDBConnectorImplTest {
    private val db = newTestDatabase()
    private val orgId = Uuid.random()
    private val otherOrgId = Uuid.random()
    /**
     * The connector is bound to orgId, so every query it runs is limited to that organization;
     * rows saved for otherOrgId show whether that limit holds.
     */
    private val sync = SyncDBConnectorImpl(database = db, organizationId = orgId)

    init {
        db.generalQueries.insertOrganization(Organization(orgId))
        db.generalQueries.insertOrganization(Organization(otherOrgId))
    }

    @Test
    fun `local changes of the organization are uploaded until the server sync time is stored`() = runTest {
        val (a, b, c) = List(3) { Uuid.random() }
        listOf(a, b, c).forEach { sync.savePatient(patientEntity(it, orgId)).getOrThrow() }
        sync.savePatient(patientEntity(Uuid.random(), otherOrgId)).getOrThrow()

        // Three local patients of orgId are queued. Excluding a leaves b and c, and the patient of
        // the other organization never appears.
        assertEquals(setOf(b, c), sync.loadPatientsToBeUploaded(listOf(a), 10).getOrThrow().map { it.id }.toSet())
        // A limit of 1 returns one row without fixing which queued patient it is, so only the size
        // is checked.
        assertEquals(1, sync.loadPatientsToBeUploaded(emptyList(), 1).getOrThrow().size)

        sync.updatePatientSyncTime(b, 500L).getOrThrow()
        sync.updatePatientSyncTime(c, 500L).getOrThrow()

        // Stored times of 500 take b and c out of the queue and leave a. The max sync info then
        // reports 500, with b and c as the ids at that time.
        assertEquals(listOf(a), sync.loadPatientsToBeUploaded(emptyList(), 10).getOrThrow().map { it.id })
        val info = sync.loadPatientMaxServerSyncInfo().getOrThrow()!!
        assertEquals(500L, info.timestamp)
        assertEquals(setOf(b, c).map(Uuid::toString).toSet(), info.idsMatchingTimestamp.toSet())
    }

    @Test
    fun `a downloaded row replaces the stored one in place and keeps the records that refer to it`() = runTest {
        val patientId = Uuid.random()
        sync.savePatient(patientEntity(patientId, orgId, name = "Local")).getOrThrow()
        val record = recordEntity(Uuid.random(), orgId, patientId = patientId, type = RecordType.NIBP_RECORD)
        sync.saveNibpRecord(record, NibpRecordEntity(record.id, null, null, null, null, null, null, null, null)).getOrThrow()

        // The same id is saved again with the server's name, a lastModified of 3_000 and a server
        // time of 900, as a download would bring it.
        sync.savePatient(patientEntity(patientId, orgId, name = "Server", lastModified = 3_000L, serverLastSyncTime = 900L)).getOrThrow()

        val stored = sync.loadPatient(patientId).getOrThrow()!!
        assertEquals("Server", stored.name)
        assertEquals(900L, stored.serverLastSyncTime)
        // The record saved earlier still points at the patient, so the second save did not remove
        // and recreate the patient row.
        assertEquals(patientId, sync.loadRecord(record.id).getOrThrow()!!.patientId)
        assertTrue(sync.loadPatientsToBeUploaded(emptyList(), 10).getOrThrow().isEmpty())
        assertEquals(ServerSyncInfo(900L, listOf(patientId.toString())), sync.loadPatientMaxServerSyncInfo().getOrThrow())
    }

    @Test
    fun `failed downloads and failed uploads are kept apart`() = runTest {
        val placeholder = Uuid.random()
        val uploaded = Uuid.random()
        // A row that could not be saved from a download is stored empty, with lastModified 0.
        sync.savePatient(patientEntity(placeholder, orgId, lastModified = 0L, syncError = "bad dto")).getOrThrow()
        sync.savePatient(patientEntity(uploaded, orgId)).getOrThrow()
        // An upload rejection stores the error with lastModified 1_000. That keeps this patient in
        // the upload queue and out of the failed list.
        sync.updatePatientSyncError(uploaded, "rejected", 1_000L).getOrThrow()

        assertEquals(listOf(placeholder), sync.loadFailedPatientIds().getOrThrow())
        assertEquals(listOf(uploaded), sync.loadPatientsToBeUploaded(emptyList(), 10).getOrThrow().map { it.id })

        sync.updatePatientSyncTime(uploaded, 700L).getOrThrow()
        // Storing a sync time clears the error that the rejection left.
        assertNull(sync.loadPatient(uploaded).getOrThrow()!!.syncError)
        assertNull(sync.loadPatient(Uuid.random()).getOrThrow())
    }

    @Test
    fun `finished records list their data file until its upload is stored`() = runTest {
        val finished = recordEntity(Uuid.random(), orgId, type = RecordType.NIBP_RECORD)
        val running = recordEntity(Uuid.random(), orgId, type = RecordType.NIBP_RECORD, recordEnd = null)
        listOf(finished, running).forEach {
            sync.saveNibpRecord(it, NibpRecordEntity(it.id, null, null, null, null, null, null, null, null)).getOrThrow()
        }

        // Only the finished record is listed for its data file; the one with no recordEnd is still
        // running and is left out.
        assertEquals(
            listOf(RecordToUpload(finished.id, "REF-1", RecordType.NIBP_RECORD, 1_000L, null)),
            sync.listRecordsWithDataThatShouldBeUploaded().getOrThrow()
        )

        sync.updateRecord(finished.id, "https://storage/f", "hash", 5_000L).getOrThrow()
        assertTrue(sync.listRecordsWithDataThatShouldBeUploaded().getOrThrow().isEmpty())
        assertEquals("https://storage/f", sync.loadRecord(finished.id).getOrThrow()!!.dataUrl)
        // The data upload did not touch the records' sync columns, so both NIBP records are still
        // in the upload queue.
        assertEquals(2, sync.loadNibpRecordsToBeUploaded(emptyList(), 10).getOrThrow().size)
    }

    @Test
    fun `record data and report requests follow the same sync state`() = runTest {
        val record = recordEntity(Uuid.random(), orgId, type = RecordType.NIBP_RECORD)
        sync.saveNibpRecord(record, NibpRecordEntity(record.id, null, null, null, null, null, null, null, null)).getOrThrow()
        val event = MonitorEventEntity(Uuid.random(), record.id, orgId, "start", 10L, 2, false, 1_000L, 0L, null)
        sync.saveMonitorEvent(event).getOrThrow()
        assertEquals(listOf(event), sync.loadMonitorEventsToBeUploaded(emptyList(), 10).getOrThrow())

        sync.updateMonitorEventSyncTime(event.id, 42L).getOrThrow()
        // Storing 42 on the event makes it the newest sync time, reported together with its id as
        // a string.
        assertEquals(ServerSyncInfo(42L, listOf(event.id.toString())), sync.loadMonitorEventMaxServerSyncInfo().getOrThrow())

        val request = TelemedicineReportRequestEntity(
            Uuid.random(), RecordType.ECG_RECORD, null, orgId, Uuid.random(), TelemedicineReportRequestState.REQUESTED,
            1L, "Center", false, null, null, null, null, null, null, null, null, null, null, 77L, null
        )
        assertEquals(request, sync.saveTelemedicineReportRequest(request).getOrThrow())
        sync.updateTelemedicineReportRequestSyncError(request.id, "failed").getOrThrow()
        // The stored error comes back through the error list, and the request's own serverSyncTime
        // of 77 is still the maximum.
        assertEquals(listOf("failed"), sync.loadTelemedicineReportRequestsWithError().getOrThrow().map { it.syncError })
        assertEquals(77L, sync.loadTelemedicineReportRequestMaxServerSyncTime().getOrThrow())
    }
}
