package vet.inpulse.core.client.persistence

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import vet.inpulse.core.models.model.RecordDataType
import vet.inpulse.signalstore.SignalStore

/**
 * Clones an existing anesthetic record and all associated data.
 *
 * Responsibilities:
 * - Creates a new record with a fresh ID from the source record.
 * - Copies NIBP results, drug infusions, and monitor events to the new record.
 * - Duplicates on-disk monitor data (`SignalStore`) to a separate folder for the new record.
 *
 * Not responsible for:
 * - UI notification or error presentation.
 *
 * Boundaries:
 * - Uses `ClientDataRepository` for all data operations.
 * - Performs file system copies via [fileSystem].
 */
class RecordCloner(
    val repo: ClientDataRepository,
    val recordDataFolder: Path,
    val fileSystem: FileSystem
) {
    /**
     * Clones the record identified by [sourceRecordId].
     * Performs disk I/O on [Dispatchers.IO].
     *
     * @return The ID of the newly created record.
     */
    suspend fun cloneRecord(sourceRecordId: Uuid): Uuid = withContext(Dispatchers.IO) {
        val newRecordId = Uuid.random()
        // getOrThrow rethrows a failed load, and the non-null assertion throws if no record exists
        // for the ID, so nothing is written for a missing source.
        val sourceRecord = repo.loadAnestheticRecord(sourceRecordId).getOrThrow()!!
            .copy(id = newRecordId)

        // All source data is loaded before any save, so a failed load aborts the clone before the
        // new record is created.
        val nibps = repo.loadNibpResults(sourceRecordId).getOrThrow()
        val monitorEvents = repo.loadMonitorEvents(sourceRecordId).getOrThrow()
        val drugInfusions = repo.loadDrugInfusions(sourceRecordId).getOrThrow()

        repo.saveAnestheticRecord(sourceRecord)
        // Each type gets its own timestamp from a separate clock read, so the three values may
        // differ by a few milliseconds.
        repo.updateRecordData(newRecordId, RecordDataType.NIBP_RESULT, nibps, epochNow())
        repo.updateRecordData(newRecordId, RecordDataType.MONITOR_EVENT, monitorEvents, epochNow())
        repo.updateRecordData(newRecordId, RecordDataType.DRUG_INFUSION, drugInfusions, epochNow())

        // copy monitor data to a separate folder for the new record
        val oldOverviewFolder = recordDataFolder.resolve(SignalStore.toStoreName(sourceRecordId))
        val newOverviewFolder = recordDataFolder.resolve(SignalStore.toStoreName(newRecordId))
        // This runs after the database writes, so a failed copy leaves the new record saved
        // without its monitor data.
        fileSystem.copy(oldOverviewFolder, newOverviewFolder)

        return@withContext newRecordId
    }

    /**
     * Milliseconds since the Unix epoch, in UTC.
     */
    private fun epochNow() = Clock.System.now().toEpochMilliseconds()
}
