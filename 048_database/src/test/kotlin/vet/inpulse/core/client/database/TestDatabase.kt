/*
 * Shared fixtures for the database tests: a migrated in-memory driver, a database built over it,
 * and entity builders. The builders fill every column with fixed defaults that tests override
 * where needed.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import vet.inpulse.core.client.database.transacter.createDatabaseTransacter
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.sqlite.SqlDriverFactory
import vet.inpulse.sqlite.migrateDatabase

/**
 * One logger used for the migrations run by the test drivers.
 */
private val testLogger = InpulseLogger.register("database-test").getLogger("TestDatabase")

/** A fresh in-memory driver whose schema was created the way the program creates it. */
internal fun newTestDriver(): SqlDriver {
    // Each call opens a separate in-memory database, so tests do not share rows.
    val driver = SqlDriverFactory.inMemory()
    // runBlocking is needed because migrateDatabase suspends while this function does not.
    runBlocking { migrateDatabase(driver = driver, schema = DatabaseInpulse.Schema, logger = testLogger) }
    return driver
}

/**
 * By default a fresh driver is created; passing one shares it, as DatabaseRoundTripTest does to
 * read the user version back.
 */
internal fun newTestDatabase(driver: SqlDriver = newTestDriver()): DatabaseInpulse =
    createDatabaseTransacter(sqlDriver = driver)

/**
 * The defaults "Rex" and customSpecies "Lizard" with no speciesId are the values
 * DatabaseRoundTripTest expects from the record item view.
 */
internal fun patientEntity(
    id: Uuid,
    orgId: Uuid,
    name: String = "Rex",
    lastModified: Long = 1_000L,
    serverLastSyncTime: Long = 0L,
    syncError: String? = null,
    ownerId: Uuid? = null,
) = PatientEntity(
    id = id, name = name, ownerName = null, gender = 1, speciesId = null, breedId = null, birthDate = 5L,
    weight = 12.5f, orgId = orgId, lastModified = lastModified, deleted = false, customSpecies = "Lizard",
    customBreed = null, ownerId = ownerId, serverLastSyncTime = serverLastSyncTime, syncError = syncError, extraData = null,
)

/**
 * The defaults give an anesthetic record that starts at 1000 and ends at 2000, with refCode
 * "REF-1" and no data upload.
 */
internal fun recordEntity(
    id: Uuid,
    orgId: Uuid,
    patientId: Uuid? = null,
    type: RecordType = RecordType.ANESTHETIC_RECORD,
    recordEnd: Long? = 2_000L,
    lastModified: Long = 1_000L,
) = RecordEntity(
    id = id, recordType = type, patientId = patientId, establishmentId = null, responsibleId = null, orgId = orgId,
    recordStart = 1_000L, recordEnd = recordEnd, refCode = "REF-1", dataUploadTimestamp = null, dataUrl = null,
    dataHash = null, deleted = false, lastModified = lastModified, serverLastSyncTime = 0L, syncError = null,
    metadata = null, recordExtraData = null,
)
