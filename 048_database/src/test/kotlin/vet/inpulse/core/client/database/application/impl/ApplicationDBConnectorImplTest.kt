/*
 * Tests the application-side connector over a fresh in-memory database. SyncDBConnectorImpl over
 * the same database is used to mark rows as synced and to see which rows are pending upload. Each
 * test selects an organization before saving patients, records or record data through the
 * connector. The checks cover organization scoping, soft deletion, whole replacement of one type
 * of record data, the reset of sync time on local edits, and the flow of the newest lastModified.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import vet.inpulse.core.client.database.newTestDatabase
import vet.inpulse.core.client.database.synchronization.SyncDBConnectorImpl
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordDataType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.Locale

class ApplicationDBConnectorImplTest {
    /**
     * Each test instance gets its own migrated in-memory database.
     */
    private val db = newTestDatabase()
    /**
     * English strings are used for any text the connector builds.
     */
    private val connector = ApplicationDBConnectorImpl(db, StringsRepository(Locale("en")))
    private val orgA = Uuid.random()
    private val orgB = Uuid.random()

    /**
     * lastModified 0 and serverSyncTime 55 are set so the tests can see the connector overwrite
     * both on save.
     */
    private fun patient(name: String) = Patient(
        name = name, ownerName = null, gender = Gender.FEMALE, speciesId = null, customSpecies = "Ferret",
        breedId = null, customBreed = null, birthDate = null, weight = 1.2f, id = Uuid.random(), ownerId = null,
        deleted = false, lastModified = 0L, serverSyncTime = 55L, syncError = null, extraData = null,
    )

    /**
     * A bare NIBP record with only a start time of 10, no patient and no metadata.
     */
    private fun nibpRecord() = NibpRecord(
        refCode = "N-1", drugsInCourse = null, comments = null, conclusion = null, systolicPressureResult = null,
        meanPressureResult = null, diastolicPressureResult = null, presentedResult = null, id = Uuid.random(),
        patientId = null, establishmentId = null, responsibleId = null, recordStart = 10L, recordEnd = null,
        dataUrl = null, dataUploadTimestamp = null, dataHash = null, deleted = false, lastModified = 0L,
        serverSyncTime = 0L, syncError = null, recordExtraData = null, metadata = null, extraData = null,
    )

    @Test
    fun `saved patients belong to the selected organization and are queued for upload`() = runTest {
        connector.changeOrganization(orgA).getOrThrow()
        val saved = connector.savePatient(patient("Kiki")).getOrThrow()
        // Saving stamps a positive lastModified over the input 0 and resets serverSyncTime from 55
        // to 0.
        assertTrue(saved.lastModified > 0)
        assertEquals(0L, saved.serverSyncTime)

        val items = connector.observePatients().first { it.isNotEmpty() }
        assertEquals(listOf("Kiki"), items.map { it.name })
        // A custom species name with no speciesId maps to PatientSpecies.Custom.
        assertEquals(PatientSpecies.Custom("Ferret"), items.single().species)
        // The sync side for orgA lists the newly saved patient among the rows to upload.
        assertEquals(
            listOf(saved.id),
            SyncDBConnectorImpl(db, orgA).loadPatientsToBeUploaded(emptyList(), 10).getOrThrow().map { it.id }
        )

        // After switching to orgB, orgA's patient is no longer observed, yet both organization ids
        // are known.
        connector.changeOrganization(orgB).getOrThrow()
        assertEquals(emptyList(), connector.observePatients().first())
        // Compared as sets because the order of the returned ids is not checked.
        assertEquals(listOf(orgA, orgB).toSet(), connector.loadAllOrganizationIds().getOrThrow().toSet())
    }

    @Test
    fun `deleting a patient only flags it and queues the change`() = runTest {
        connector.changeOrganization(orgA).getOrThrow()
        val saved = connector.savePatient(patient("Bolt")).getOrThrow()
        // Marking the patient as synced at 10 means any later pending state comes from the delete.
        SyncDBConnectorImpl(db, orgA).updatePatientSyncTime(saved.id, 10L).getOrThrow()

        connector.deletePatient(saved.id).getOrThrow()

        // The row is still there, only flagged as deleted.
        assertTrue(connector.loadPatient(saved.id).getOrThrow()!!.deleted)
        assertEquals(emptyList(), connector.observePatients().first())
        // The delete makes the synced patient pending upload again.
        assertEquals(1, SyncDBConnectorImpl(db, orgA).loadPatientsToBeUploaded(emptyList(), 10).getOrThrow().size)
    }

    @Test
    fun `record data of one type is replaced as a whole`() = runTest {
        connector.changeOrganization(orgA).getOrThrow()
        val record = connector.saveNibpRecord(nibpRecord()).getOrThrow()
        // Two events are saved one at a time; the id of the first is kept to check later that it
        // is gone.
        val first = connector.saveMonitorEvent(MonitorEventElement(20L, "a", MonitorEventType.CUSTOM, null), record.id).getOrThrow()
        connector.saveMonitorEvent(MonitorEventElement(30L, "b", MonitorEventType.CUSTOM, null), record.id).getOrThrow()
        assertEquals(listOf("a", "b"), connector.observeMonitorEvents(record.id).first().map { it.eventDescription })

        val replacement = MonitorEventElement(40L, "c", MonitorEventType.SURGERY_END, Uuid.random())
        // Updating MONITOR_EVENT data with a one-element list replaces the whole set, so "a" and
        // "b" are dropped and only "c" remains.
        connector.updateRecordData(record.id, RecordDataType.MONITOR_EVENT, listOf(replacement), 99L).getOrThrow()

        assertEquals(listOf(replacement), connector.loadMonitorEvents(record.id).getOrThrow())
        // The first event's id no longer loads, so the old rows were removed rather than kept next
        // to the new one.
        assertEquals(null, connector.loadMonitorEvent(first.id!!).getOrThrow())
    }

    @Test
    fun `favorite measurement, record end and missing data`() = runTest {
        connector.changeOrganization(orgA).getOrThrow()
        val record = connector.saveNibpRecord(nibpRecord()).getOrThrow()
        // Marking the record as synced at 5 lets the test see that the edits below reset it.
        SyncDBConnectorImpl(db, orgA).updateRecordSyncTime(record.id, 5L).getOrThrow()

        connector.saveNibpRecordFavoriteMeasurement(record.id, 1234L).getOrThrow()
        // The result is not checked here; the effect is read back from the stored record below.
        connector.updateRecordEnd(record.id, 50L)

        val stored = connector.loadNibpRecord(record.id).getOrThrow()!!
        assertEquals(1234L, stored.presentedResult)
        assertEquals(50L, stored.recordEnd)
        // The local edits put serverSyncTime back from 5 to 0.
        assertEquals(0L, stored.serverSyncTime)
        // A record without metadata is a failure, not an empty value.
        assertTrue(connector.loadRecordMetadata(record.id).isFailure)
        // Record data needs an organization to belong to.
        connector.changeOrganization(null).getOrThrow()
        // With no organization selected, saving record data returns a failure.
        assertTrue(connector.saveMonitorEvent(MonitorEventElement(1L, null, MonitorEventType.CUSTOM, null), record.id).isFailure)
    }

    @Test
    fun `newest local change is observed per organization`() = runTest {
        connector.changeOrganization(orgA).getOrThrow()
        // Before anything is saved in orgA, the newest lastModified is null.
        assertEquals(null, connector.observeMaxLastModified().first())
        val saved = connector.savePatient(patient("Max")).getOrThrow()
        // The flow emits an instant whose epoch milliseconds equal the saved patient's
        // lastModified.
        assertEquals(saved.lastModified, connector.observeMaxLastModified().first { it != null }!!.toEpochMilliseconds())
    }
}
