/*
 * Checks that a migrated in-memory database returns rows unchanged through the generated queries,
 * column adapters and views. A single test inserts an organization, an owner, a patient, an
 * anesthetic record, a deleted ECG report and static drug data. Each insert is followed by a read
 * through a query or view that must give the same values back.
 */
package vet.inpulse.core.client.database

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import vet.inpulse.core.client.database.utils.AnestheticUpsertTransaction
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.sqlite.getUserVersion

class DatabaseRoundTripTest {
    /**
     * The driver is kept in its own field so the test can read its user version; db is built over
     * this same driver.
     */
    private val driver = newTestDriver()
    private val db = newTestDatabase(driver)
    private val orgId = Uuid.random()

    @Test
    fun `created schema is at the schema version and rows come back through the adapters and views`() {
        // Migration must leave the SQLite user version equal to the schema version.
        assertEquals(DatabaseInpulse.Schema.version, runBlocking { driver.getUserVersion() })

        db.generalQueries.insertOrganization(Organization(orgId))
        val ownerId = Uuid.random()
        // The owner named "Ana" is linked to the patient, so the record item view can show the
        // owner's name.
        db.synchronizableQueries.insertOwner(
            OwnerEntity(ownerId, "Ana", 2, null, null, orgId, 1L, false, 0L, null, null, null, "1,2", null)
        )
        val patient = patientEntity(Uuid.random(), orgId, ownerId = ownerId)
        db.synchronizableQueries.insertPatient(patient)
        // Data class equality means every column, including those passed through adapters, comes
        // back equal.
        assertEquals(patient, db.synchronizableQueries.loadPatient(patient.id).executeAsOne())

        val record = recordEntity(Uuid.random(), orgId, patientId = patient.id)
        val anesthetic = AnestheticRecordEntity(
            record.id, "propofol", 2, null, null, 80, 1.5f, 8, 1, 3, null, null, null, null, null, "spay",
            null, 20, 1, null, 38.5f, 2, "{}"
        )
        // The record row and its anesthetic row are written in one transaction; the anesthetic
        // view joins the two.
        db.synchronizableQueries.transaction(body = AnestheticUpsertTransaction(db.synchronizableQueries, record, anesthetic))

        val view = db.synchronizableQueries.loadAnestheticRecord(record.id).executeAsOne()
        // crt and temperature come from the anesthetic row, while recordType and patientId come
        // from the record row.
        assertEquals(anesthetic.crt, view.crt)
        assertEquals(anesthetic.temperature, view.temperature)
        assertEquals(record.recordType, view.recordType)
        assertEquals(record.patientId, view.patientId)

        // A deleted ECG report is not counted by the record item view.
        db.synchronizableQueries.insertEcgReport(
            EcgReportEntity(Uuid.random(), null, orgId, 1L, null, "c", "c", null, 1L, true, 0L, null, null)
        )
        // executeAsOne needs exactly one non-deleted record in the organization, the anesthetic
        // record saved above.
        val item = db.synchronizableQueries.listAllNonDeletedRecords(orgId).executeAsOne()
        assertEquals("Rex", item.patientName)
        assertEquals("Ana", item.ownerName)
        // "Rex" and "Lizard" are the patientEntity defaults.
        assertEquals("Lizard", item.customSpecies)
        assertEquals(0L, item.numEcgReports)

        db.synchronizableQueries.updateDeleteStatusFromPatient(true, 2L, patient.id)
        // Flagging the patient as deleted hides it from the patient item query.
        assertNull(db.synchronizableQueries.loadPatientItem(patient.id).executeAsOneOrNull())

        db.staticDataQueries.insertDbVersion(DbVersionType.DRUG, 3)
        db.staticDataQueries.insertDrug(DrugEntity(7, "a", "", "a", "", "a", "", true, listOf(1, 22), "MG_PER_KG"))
        // The classification list [1, 22] is stored through a column adapter and must come back as
        // the same list.
        assertEquals(listOf(1, 22), db.staticDataQueries.loadAllDrugs().executeAsOne().classification)
        // The version is stored and read per type, here 3 for DRUG.
        assertEquals(3, db.staticDataQueries.loadDbVersion(DbVersionType.DRUG).executeAsOne())
    }
}
