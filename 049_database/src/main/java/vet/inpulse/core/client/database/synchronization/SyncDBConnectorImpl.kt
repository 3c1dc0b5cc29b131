/*
 * Keeps the local synchronization state of one organization's entities: establishments, patients,
 * owners, veterinarians, records with their anesthetic, NIBP and ECG parts, ECG reports,
 * telemedicine report requests, NIBP results, monitor events and drug infusions. Most kinds share
 * one shape: the newest server sync time with the ids at that time, a batch of rows to upload that
 * takes ignored ids and a limit, an upsert, updates of sync time or sync error, a list of failed
 * ids and a load of one row. Each public method runs its query on the shared client database
 * dispatcher and returns a Result, either by wrapping the work itself or through a private helper
 * or upsert function that already returns one. List queries are filtered by orgId, while
 * single-row loads and updates match on the entity id alone. Drug infusion methods also log each
 * failure before handing it back.
 */
package vet.inpulse.core.client.database.synchronization

import co.touchlab.kermit.Logger
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.AnestheticRecordEntityView
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.EcgRecordEntity
import vet.inpulse.core.client.database.EcgRecordEntityView
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.LoadTelemedicineReportRequestsWithError
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.NibpRecordEntityView
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.client.database.recordData.DrugInfusionsQueries
import vet.inpulse.core.client.database.recordData.MonitorEventQueries
import vet.inpulse.core.client.database.recordData.NibpResultQueries
import vet.inpulse.core.client.database.utils.ClientDatabase
import vet.inpulse.core.client.database.utils.EcgUpsertTransaction
import vet.inpulse.core.client.database.utils.NibpUpsertTransaction
import vet.inpulse.core.client.database.utils.upsertAnestheticRecord
import vet.inpulse.core.client.database.utils.upsertBaseRecord
import vet.inpulse.core.client.database.utils.upsertEcgReport
import vet.inpulse.core.client.database.utils.upsertEstablishment
import vet.inpulse.core.client.database.utils.upsertOwner
import vet.inpulse.core.client.database.utils.upsertPatient
import vet.inpulse.core.client.database.utils.upsertVeterinarian
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.model.RecordType

/**
 * Local synchronization store of one organization; every operation returns a Result rather than
 * throwing, so database failures reach the sync loop as values.
 */
@OptIn(ExperimentalUuidApi::class)
class SyncDBConnectorImpl(
    database: DatabaseInpulse,
    organizationId: Uuid,
) : SyncDBConnector {
    /**
     * Organization id passed to every list and max-time query, so batches and failed-id lists
     * never mix organizations.
     */
    override val orgId: Uuid = organizationId
    /**
     * Public handle to the whole database, from which the query objects below are taken once at
     * construction.
     */
    val db = database
    /**
     * Query object for most entity kinds and for the upsert helpers; internal rather than private,
     * so other code in this module can reach it.
     */
    internal val dbEntities: SynchronizableQueries = db.synchronizableQueries
    /**
     * Separate query objects for NIBP results, drug infusions and monitor events, each with its
     * own generic query names such as load, loadFailedIds and updateSyncTime.
     */
    private val dbNibpResults: NibpResultQueries = db.nibpResultQueries
    private val dbDrugInfusions: DrugInfusionsQueries = db.drugInfusionsQueries
    private val dbMonitorEvents: MonitorEventQueries = db.monitorEventQueries

    // All database work runs on the shared client database dispatcher.
    private val dispatcher: CoroutineDispatcher get() = ClientDatabase.dispatcher

    /**
     * Saves the error text and lastModified on one establishment; the generated query takes them
     * in the order error, lastModified, id.
     */
    override suspend fun updateEstablishmentSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long,
    ): Result<Unit> = withContext(dispatcher) {
        // runCatching turns any exception from the update into a failed Result instead of throwing
        // it to the caller.
        runCatching {
            dbEntities.updateEstablishmentSyncError(error, lastModified, entityId)
        }
    }

    /**
     * Stores the server sync time on one establishment, matched by id only.
     */
    override suspend fun updateEstablishmentSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updateEstablishmentSyncTime(serverLastSyncTime, entityId)
            }
        }

    /**
     * The upsert helper switches to the dispatcher and builds its own Result, so nothing is
     * wrapped here.
     */
    override suspend fun saveEstablishment(entity: EstablishmentEntity): Result<Unit> =
        dbEntities.upsertEstablishment(entity, dispatcher)

    /**
     * Returns at most limit establishments of this organization that are waiting for upload,
     * leaving out any id in ignoredIds.
     */
    override suspend fun loadEstablishmentsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<EstablishmentEntity>> = withContext(dispatcher) {
        runCatching {
            // executeAsList yields an empty list when no row matches, which is still a success.
            dbEntities.loadEstablishmentsToBeUploaded(orgId, ignoredIds, limit).executeAsList()
        }
    }

    override suspend fun loadEstablishmentMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            runCatching {
                // The MAX query always yields one row; its value is null while no establishment
                // has a server sync time, and so is the sync info.
                serverSyncInfoOf(dbEntities.loadEstablishmentMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
                    // Runs only when the max is not null. For example, sync times 10, 20 and 20
                    // give timestamp 20 and the ids of the two rows at 20, as strings.
                    dbEntities.listEstablishmentIdsWithServerSyncTime(orgId, it).executeAsList()
                }
            }
        }

    /**
     * Ids of establishments in this organization that the failed-id query selects, returned
     * without their rows.
     */
    override suspend fun loadFailedEstablishmentIds(): Result<List<Uuid>> = withContext(dispatcher) {
        runCatching {
            dbEntities.loadFailedEstablishmentIds(orgId).executeAsList()
        }
    }

    override suspend fun loadEstablishment(entityId: Uuid): Result<EstablishmentEntity> = withContext(dispatcher) {
        runCatching {
            // executeAsOne throws when no row has this id, so a missing establishment comes back
            // as a failed Result, unlike loadPatient, which returns success(null).
            dbEntities.loadEstablishment(entityId).executeAsOne()
        }
    }

    // Each query runs on the connector's dispatcher; failures come back as a failed Result.

    override suspend fun loadPatientMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            runCatching {
                // Same max-time lookup for patients: null max gives null info, otherwise the ids
                // of every patient at that exact time.
                serverSyncInfoOf(dbEntities.loadPatientMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
                    dbEntities.listPatientIdsWithServerSyncTime(orgId, it).executeAsList()
                }
            }
        }

    /**
     * Stores the server sync time on one patient; named arguments pin each value to its generated
     * parameter.
     */
    override suspend fun updatePatientSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long,
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updatePatientSyncTime(
                    serverLastSyncTime = serverLastSyncTime,
                    id = entityId,
                )
                // The explicit Unit makes the lambda's value Unit, whatever the generated update
                // call returns.
                Unit
            }
        }

    /**
     * Saves the error text with lastModified on one patient.
     */
    override suspend fun updatePatientSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long,
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updatePatientSyncError(
                    syncError = error,
                    lastModified = lastModified,
                    id = entityId,
                )
                Unit
            }
        }

    /**
     * The helper receives the dispatcher and returns its own Result, as with the other upserts.
     */
    override suspend fun savePatient(entity: PatientEntity): Result<Unit> =
        dbEntities.upsertPatient(entity = entity, dispatcher = dispatcher)

    override suspend fun loadPatientsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long,
    ): Result<List<PatientEntity>> =
        withContext(dispatcher) {
            runCatching {
                // In the generated query, id carries the ignored ids and value carries the row
                // limit.
                dbEntities.loadPatientsToBeUploaded(
                    orgId = orgId,
                    id = ignoredIds,
                    value = limit,
                ).executeAsList()
            }
        }

    override suspend fun loadFailedPatientIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            runCatching {
                // Failed patient ids for this organization only.
                dbEntities.loadFailedPatientIds(orgId).executeAsList()
            }
        }

    override suspend fun loadPatient(entityId: Uuid): Result<PatientEntity?> =
        withContext(dispatcher) {
            runCatching {
                // executeAsOneOrNull gives success(null) for an unknown id; more than one matching
                // row would throw and become a failure.
                dbEntities.loadPatient(id = entityId).executeAsOneOrNull()
            }
        }

    // Suspend functions that load, save and update owner records, running the database work
    // on the dispatcher.



    // ────────────────────────────────────────────────────────────────────────────
    //  Owner ops ↓  
    // ────────────────────────────────────────────────────────────────────────────

    override suspend fun loadOwnerMaxServerSyncInfo(): Result<ServerSyncInfo?> = withContext(dispatcher) {
        // An explicit try/catch that works like runCatching: every Throwable becomes
        // Result.failure.
        try {
            // Null when the table has no owners or no sync time yet, so callers get success(null)
            // rather than a failure; the ids are those of the owners sharing that newest time.
            val result =
                dbEntities.loadOwnerMaxServerLastSyncTime(orgId)
                    .executeAsOneOrNull()
                    ?.MAX
                    ?.let { lastSyncTime ->
                        ServerSyncInfo(
                            timestamp = lastSyncTime,
                            idsMatchingTimestamp = dbEntities.listOwnerIdsWithServerSyncTime(orgId, lastSyncTime).executeAsList().map(Uuid::toString)
                        )
                    }
            // Success carries null when there is no max time, so callers must tell "nothing synced
            // yet" apart from a failure.
            Result.success(result)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Batch of owners still to upload, following the same ignore-list and limit rules as the other
     * kinds.
     */
    override suspend fun loadOwnersToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long,
    ): Result<List<OwnerEntity>> = withContext(dispatcher) {
        try {
            // An empty ignore list excludes nothing, and limit caps the row count.
            val owners = dbEntities.loadOwnersToBeUploaded(orgId, ignoredIds, limit).executeAsList()
            Result.success(owners)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
    
    /**
     * Owner upsert goes through the shared helper with the dispatcher, with no wrapping of its
     * own.
     */
    override suspend fun saveOwner(entity: OwnerEntity): Result<Unit> = dbEntities.upsertOwner(entity, dispatcher)

    /**
     * Stores the server sync time on one owner.
     */
    override suspend fun updateOwnerSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> = withContext(dispatcher) {
        // Any exception thrown by the update, including one thrown because no database is
        // reachable, is returned as a failure, not thrown.
        try {
            dbEntities.updateOwnerSyncTime(
                serverLastSyncTime = serverLastSyncTime,
                id = entityId
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun updateOwnerSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> = withContext(dispatcher) {
        try {
            // The error path stores lastModified together with the error message.
            dbEntities.updateOwnerSyncError(
                syncError = error,
                lastModified = lastModified,
                id = entityId
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Failed owner ids of this organization.
     */
    override suspend fun loadFailedOwnerIds(): Result<List<Uuid>> = withContext(dispatcher) {
        try {
            // Each stored id must be a valid Uuid text, otherwise the conversion throws and the
            // call fails.
            val ids = dbEntities.loadFailedOwnerIds(orgId).executeAsList()
            Result.success(ids)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
    
    override suspend fun loadOwner(entityId: Uuid): Result<OwnerEntity?> = withContext(dispatcher) {
        try {
            // An unknown owner id gives success(null), not a failure.
            val owner = dbEntities.loadOwner(entityId).executeAsOneOrNull()
            Result.success(owner)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }



    // Veterinarian methods
    override suspend fun loadVeterinarianMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            // The private helper does not catch anything, so this runCatching is the only place
            // where its exceptions become a Result.
            runCatching { loadMaxServerSyncInfoInternal() }
        }

    override suspend fun loadVeterinariansToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<VeterinarianEntity>> =
        withContext(dispatcher) {
            // Loads up to limit veterinarians, skipping ignoredIds, through the unwrapped helper.
            runCatching { loadVeterinariansToBeUploadedInternal(ignoredIds, limit) }
        }

    /**
     * Veterinarian upsert through the shared helper, which switches to the dispatcher itself.
     */
    override suspend fun saveVeterinarian(entity: VeterinarianEntity): Result<Unit> =
        dbEntities.upsertVeterinarian(entity, dispatcher)

    override suspend fun updateVeterinarianSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            // The arguments are reordered to the helper's order: time first, then id.
            runCatching { updateVeterinarianSyncTimeInternal(serverLastSyncTime, entityId) }
        }

    override suspend fun updateVeterinarianSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            // Error text and lastModified are written together on the veterinarian row.
            runCatching { updateVeterinarianSyncErrorInternal(error, lastModified, entityId) }
        }

    override suspend fun loadFailedVeterinarianIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            // Failed veterinarian ids, wrapped here because the helper throws directly.
            runCatching { loadFailedVeterinarianIdsInternal() }
        }

    override suspend fun loadVeterinarian(entityId: Uuid): Result<VeterinarianEntity?> =
        withContext(dispatcher) {
            // Returns success(null) when no veterinarian has this id.
            runCatching { loadVeterinarianInternal(entityId) }
        }

    // Suspending overrides that read and write synchronization state for records, each running its
    // work on the dispatcher of the class.


    override suspend fun updateRecordSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> {
        // The record helpers already return a Result, so this method only changes the dispatcher.
        return withContext(dispatcher) {
            updateRecordSyncTimeBlock(entityId, serverLastSyncTime)
        }
    }

    /**
     * Records the error and lastModified on one record row.
     */
    override suspend fun updateRecordSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> {
        return withContext(dispatcher) {
            updateRecordSyncErrorBlock(entityId, error, lastModified)
        }
    }

    /**
     * The max time and its ids are computed per record type, so each type keeps its own sync
     * position.
     */
    override suspend fun loadRecordMaxServerSyncInfo(type: RecordType): Result<ServerSyncInfo?> {
        return withContext(dispatcher) {
            loadRecordMaxServerSyncInfoBlock(type)
        }
    }

    /**
     * Failed ids are also filtered by record type as well as organization.
     */
    override suspend fun loadFailedRecordIds(type: RecordType): Result<List<Uuid>> {
        return withContext(dispatcher) {
            loadFailedRecordIdsBlock(type)
        }
    }

    /**
     * Loads the base record row, or null when the id is unknown.
     */
    override suspend fun loadRecord(entityId: Uuid): Result<RecordEntity?> {
        return withContext(dispatcher) {
            loadRecordBlock(entityId)
        }
    }

    /**
     * Saves only the base record row, inside a transaction opened by the helper.
     */
    override suspend fun saveBaseRecord(entity: RecordEntity): Result<Unit> {
        return withContext(dispatcher) {
            saveBaseRecordBlock(entity)
        }
    }

    override suspend fun listRecordsWithDataThatShouldBeUploaded(): Result<List<RecordToUpload>> {
        return withContext(dispatcher) {
            // The action receives the connector itself and is invoked at once; its Result is
            // returned as it is.
            listRecordsWithDataThatShouldBeUploadedBlock()
        }
    }



//region record updates
    override suspend fun updateRecord(
        entityId: Uuid,
        dataUrl: String,
        dataHash: String,
        uploadTimestamp: Long
    ): Result<Unit> = withContext(dispatcher) {
        // updateRecordBlock stores the data url, hash and upload time on one record; runCatching
        // turns a failed write into a failed Result.
        runCatching {
            updateRecordBlock(dataUrl, dataHash, uploadTimestamp, entityId)
        }
    }

    /**
     * Anesthetic records to upload are read from a view that combines the base and anesthetic
     * rows, limited and filtered like other batches.
     */
    override suspend fun loadAnestheticRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<AnestheticRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadAnestheticBlock(ignoredIds, limit)
            }
        }

    /**
     * Base and anesthetic parts are saved by a shared function that takes the queries and
     * dispatcher and returns its own Result.
     */
    override suspend fun saveAnestheticRecord(base: RecordEntity, specific: AnestheticRecordEntity): Result<Unit> =
        upsertAnestheticRecord(dbEntities, base, specific, dispatcher)

    /**
     * NIBP records to upload come from the NIBP record view, capped at limit.
     */
    override suspend fun loadNibpRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadNibpBlock(ignoredIds, limit)
            }
        }

    override suspend fun saveNibpRecord(base: RecordEntity, specific: NibpRecordEntity): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                // The base and NIBP parts are written in one transaction, so either both are
                // written or the transaction is rolled back and the failure is returned.
                saveNibpBlock(base, specific)
            }
        }

    /**
     * ECG records to upload come from the ECG record view.
     */
    override suspend fun loadEcgRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadEcgBlock(ignoredIds, limit)
            }
        }

    override suspend fun saveEcgRecord(base: RecordEntity, specific: EcgRecordEntity): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                // Same transaction pattern as saveNibpRecord, using the ECG upsert body.
                saveEcgBlock(base, specific)
            }
        }

//endregion

    // ECG report load, save, update and sync-state methods of the connector,
    // each running on the connector's dispatcher.


    override suspend fun loadEcgReportMaxServerSyncInfo(): Result<ServerSyncInfo?> {
        return withContext(dispatcher) {
            // The labeled return simply yields the helper's Result as the value of withContext.
            return@withContext maxServerSyncInfoQuery(dbEntities)
        }
    }

    /**
     * ECG reports waiting for upload, with ignored ids excluded and at most limit rows.
     */
    override suspend fun loadEcgReportsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgReportEntity>> {
        return withContext(dispatcher) {
            return@withContext uploadableEcgReportsQuery(dbEntities, ignoredIds, limit)
        }
    }

    override suspend fun saveEcgReport(entity: EcgReportEntity): Result<Unit> {
        // The upsert helper handles the dispatcher and the Result, so this method adds nothing
        // around it.
        return dbEntities.upsertEcgReport(entity, dispatcher)
    }

    override suspend fun updateEcgReportSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> {
        return withContext(dispatcher) {
            // Stores the server sync time on one ECG report.
            return@withContext ecgReportSyncTimeUpdate(dbEntities, serverLastSyncTime, entityId)
        }
    }

    override suspend fun updateEcgReportSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit> {
        return withContext(dispatcher) {
            // Stores the error text with lastModified on one ECG report.
            return@withContext ecgReportSyncErrorUpdate(dbEntities, error, lastModified, entityId)
        }
    }

    override suspend fun loadFailedEcgReportIds(): Result<List<Uuid>> {
        return withContext(dispatcher) {
            // Failed ECG report ids of this organization.
            return@withContext failedEcgReportIdsQuery(dbEntities)
        }
    }

    override suspend fun loadEcgReport(entityId: Uuid): Result<EcgReportEntity?> {
        return withContext(dispatcher) {
            // Gives success(null) when the report id is unknown.
            return@withContext ecgReportQuery(dbEntities, entityId)
        }
    }

    // Synchronization-database calls; each one runs its work on the dispatcher and returns a Result.


    override suspend fun updateEcgReportAnalysisUrl(
        analysisUrl: String,
        reportId: Uuid
    ): Result<Unit> = withContext(dispatcher) {
        // Writes the analysis url onto one report; the helper supplies the Result.
        updateEcgReportAnalysisUrlBlock(analysisUrl, reportId)
    }

    override suspend fun loadEcgReportsWithAnalysisToBeUploaded(): Result<List<EcgReportEntity>> =
        withContext(dispatcher) {
            // Reports of this organization that the analysis query selects, with no ignore list or
            // limit.
            loadEcgReportsWithAnalysisToBeUploadedBlock()
        }

    override suspend fun loadTelemedicineReportRequestMaxServerSyncTime(): Result<Long?> =
        withContext(dispatcher) {
            // Unlike the other kinds, only the newest sync time is returned, with no ids; null
            // when no request has one.
            loadTelemedicineReportRequestMaxServerSyncTimeBlock()
        }

    override suspend fun saveTelemedicineReportRequest(remoteReport: TelemedicineReportRequestEntity): Result<TelemedicineReportRequestEntity> =
        withContext(dispatcher) {
            // On success the same entity that was passed in is returned, so the caller can chain
            // on it.
            saveTelemedicineReportRequestBlock(remoteReport)
        }

    /**
     * Only the error text is stored here; no lastModified is passed for requests.
     */
    override suspend fun updateTelemedicineReportRequestSyncError(
        entityId: Uuid,
        error: String
    ): Result<Unit> = withContext(dispatcher) {
        updateTelemedicineReportRequestSyncErrorBlock(error, entityId)
    }

    override suspend fun loadTelemedicineReportRequestsWithError(): Result<List<LoadTelemedicineReportRequestsWithError>> =
        withContext(dispatcher) {
            // Rows come back in the generated shape of the error query, not as full request
            // entities.
            loadTelemedicineReportRequestsWithErrorBlock()
        }

    override suspend fun loadTelemedicineReportRequest(id: Uuid): Result<TelemedicineReportRequestEntity> =
        withContext(dispatcher) {
            // executeAsOne makes an unknown id a failed Result rather than null.
            loadTelemedicineReportRequestBlock(id)
        }

    // Suspending NIBP result accessors; each runs its work on the class's dispatcher.


    override suspend fun loadNibpResultMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            // NIBP result max time and ids, built the same way as the other kinds.
            loadMaxServerSyncInfoOnDispatcher()
        }

    override suspend fun loadNibpResultsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpResultEntity>> =
        withContext(dispatcher) {
            // NIBP results to upload, with ignored ids removed and the count capped.
            loadResultsToBeUploadedOnDispatcher(ignoredIds, limit)
        }

    override suspend fun saveNibpResult(entity: NibpResultEntity): Result<Unit> =
        withContext(dispatcher) {
            // Insert-or-replace of one NIBP result, wrapped by the helper.
            saveNibpResultOnDispatcher(entity)
        }

    override suspend fun updateNibpResultsToBeUploaded(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            // Sets the server sync time on one NIBP result, whatever the method name suggests
            // about uploads.
            updateResultsToBeUploadedOnDispatcher(entityId, serverLastSyncTime)
        }

    override suspend fun updateNibpResultSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            // Stores the error and lastModified on one NIBP result.
            updateResultSyncErrorOnDispatcher(entityId, error, lastModified)
        }

    override suspend fun loadFailedNibpResultIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            // Failed NIBP result ids of this organization.
            loadFailedResultIdsOnDispatcher()
        }

    override suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultEntity?> =
        withContext(dispatcher) {
            // Returns success(null) when no NIBP result has this id.
            loadResultOnDispatcher(entityId)
        }

    // Suspending database accessors for monitor event synchronization. Each one
    // runs its work on the connector's dispatcher and returns the outcome
    // wrapped in a Result.


    override suspend fun loadMonitorEventMaxServerSyncInfo(): Result<ServerSyncInfo?> {
        // runCatchingOnDispatcher does the dispatcher switch and the catching in one call, so the
        // private helpers can throw freely.
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventMaxServerSyncInfoInternal()
        }
    }

    /**
     * Monitor events to upload, filtered by ignored ids and capped at limit.
     */
    override suspend fun loadMonitorEventsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<MonitorEventEntity>> {
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventsToBeUploadedInternal(ignoredIds, limit)
        }
    }

    override suspend fun saveMonitorEvent(entity: MonitorEventEntity): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            // Insert-or-replace of one monitor event.
            saveMonitorEventInternal(entity)
        }
    }

    override suspend fun updateMonitorEventSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            // Arguments are handed on in the helper's order: time, then id.
            updateMonitorEventSyncTimeInternal(serverLastSyncTime, entityId)
        }
    }

    override suspend fun updateMonitorEventSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            // Stores the error and lastModified on one monitor event.
            updateMonitorEventSyncErrorInternal(error, lastModified, entityId)
        }
    }

    override suspend fun loadFailedMonitorEventIds(): Result<List<Uuid>> {
        return runCatchingOnDispatcher(dispatcher) {
            // Failed monitor event ids of this organization.
            loadFailedMonitorEventIdsInternal()
        }
    }

    /**
     * The return type is not nullable: an unknown id fails through executeAsOne instead of
     * yielding null.
     */
    override suspend fun loadMonitorEvent(entityId: Uuid): Result<MonitorEventEntity> {
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventInternal(entityId)
        }
    }

    // Suspending drug infusion database operations; each one runs its work on [dispatcher]
    // and reports failures through [Result].


    // ========================================================================
    // Entity Upsert Operations
    // ========================================================================

    override suspend fun saveDrugInfusion(entity: DrugInfusionEntity): Result<Unit> =
        withContext(dispatcher) {
            // The write result is kept as is on success; only the failure path below adds work.
            runCatching {
                // INSERT OR REPLACE updates the row when the id already exists and inserts it
                // otherwise.
                dbDrugInfusions.insertOrReplace(entity)
            }
                .recoverCatching { ex ->
                    ensureActive()
                    // Failures are logged with the entity id; if the coroutine was cancelled,
                    // ensureActive throws first inside recoverCatching, so the result holds the
                    // cancellation and nothing is logged.
                    Logger.e(ex) { "Error saving drug infusion ${entity.id}" }
                    // Rethrowing inside recoverCatching makes the failure Result again, so this
                    // block adds logging but never recovers.
                    throw ex
                }
        }

    // ========================================================================
    // Server Sync Operations
    // ========================================================================

    override suspend fun loadDrugInfusionMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            runCatching {
                // Uses the drug infusion query object; null max time gives null info, otherwise
                // the ids at that time.
                serverSyncInfoOf(dbDrugInfusions.loadMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
                    dbDrugInfusions.listIdsWithServerSyncTime(orgId, it).executeAsList()
                }
            }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading max server sync info for drug infusions" }
                    throw ex
                }
        }

    override suspend fun loadDrugInfusionsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<DrugInfusionEntity>> =
        withContext(dispatcher) {
            runCatching {
                // onEach logs every loaded id at info level and returns the list unchanged, so a
                // batch of 20 writes 20 log lines.
                dbDrugInfusions.loadEntitiesToBeUploaded(orgId, ignoredIds, limit).executeAsList().onEach {
                    Logger.i { "SyncDBConnector: Loaded drug infusion to be uploaded: ${it.id}" }
                }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error loading drug infusions to-be-uploaded." }
                throw ex
            }
        }

    override suspend fun updateDrugInfusionSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                // Two separate statements with no transaction: if clearing the error fails, the
                // new sync time stays written.
                with(dbDrugInfusions) {
                    updateSyncTime(serverLastSyncTime, entityId)
                    // Clears the error by passing null and stamps the current wall-clock time in
                    // milliseconds as lastModified.
                    updateSyncError(null, Clock.System.now().toEpochMilliseconds(), entityId)
                }
                // Verbose log with the id and server time, written only after both updates
                // succeed.
                Logger.v { "SyncDBConnector: Updated drug infusion $entityId sync time server=$serverLastSyncTime" }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error updating drug infusion sync time" }
                throw ex
            }
        }

    override suspend fun updateDrugInfusionSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                with(dbDrugInfusions) {
                    // The sync time is reset to 0 before the error is stored, so a row at time
                    // 1500 drops to 0 after a failure.
                    updateSyncTime(0, entityId)
                    updateSyncError(error, lastModified, entityId)
                }
                // Written only when both statements succeed; a failure goes to the error log below
                // instead.
                Logger.v { "SyncDBConnector: Updated drug infusion $entityId sync error" }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error updating drug infusion sync error" }
                throw ex
            }
        }

    /**
     * Same logging and rethrow pattern as the other drug infusion methods.
     */
    override suspend fun loadFailedDrugInfusionIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            // Only the ids are returned.
            runCatching { dbDrugInfusions.loadFailedIds(orgId).executeAsList() }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading failed drug infusion IDs" }
                    throw ex
                }
        }

    /**
     * Non-nullable result, so a missing infusion is logged as an error and returned as a failure.
     */
    override suspend fun loadDrugInfusion(entityId: Uuid): Result<DrugInfusionEntity> =
        withContext(dispatcher) {
            // Any exception from the query, including a lookup that finds nothing, becomes a failed
            // Result after logging.
            runCatching { dbDrugInfusions.load(entityId).executeAsOne() }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading drug infusion $entityId" }
                    throw ex
                }
        }

    // ────────────────────────────────────────────────────────────────────────────
    //  Query helpers used by the operations above
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * Sync info for the newest server sync time of a table, with the ids of every row that has
     * exactly that time; null when no row has one yet.
     */
    private fun serverSyncInfoOf(maxServerLastSyncTime: Long?, idsWithSyncTime: (Long) -> List<Uuid>): ServerSyncInfo? =
        maxServerLastSyncTime?.let { timestamp ->
            ServerSyncInfo(timestamp = timestamp, idsMatchingTimestamp = idsWithSyncTime(timestamp).map(Uuid::toString))
        }

    /**
     * The dispatcher parameter shadows the field; every caller passes that field, and block itself
     * does not suspend.
     */
    private suspend fun <T> runCatchingOnDispatcher(dispatcher: CoroutineDispatcher, block: () -> T): Result<T> =
        withContext(dispatcher) { runCatching(block) }

    // Veterinarians
    private fun loadMaxServerSyncInfoInternal(): ServerSyncInfo? =
        serverSyncInfoOf(dbEntities.loadVeterinarianMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
            // Ids of veterinarians whose server sync time equals the max, passed in as it.
            dbEntities.listVeterinarianIdsWithServerSyncTime(orgId, it).executeAsList()
        }

    /**
     * Unwrapped query; callers run it inside runCatching.
     */
    private fun loadVeterinariansToBeUploadedInternal(ignoredIds: List<Uuid>, limit: Long): List<VeterinarianEntity> =
        dbEntities.loadVeterinariansToBeUploaded(orgId, ignoredIds, limit).executeAsList()

    /**
     * Forwards the time and id to the generated update in the same order.
     */
    private fun updateVeterinarianSyncTimeInternal(serverLastSyncTime: Long, entityId: Uuid) =
        dbEntities.updateVeterinarianSyncTime(serverLastSyncTime, entityId)

    /**
     * Error text, lastModified and id in the generated query's order.
     */
    private fun updateVeterinarianSyncErrorInternal(error: String, lastModified: Long, entityId: Uuid) =
        dbEntities.updateVeterinarianSyncError(error, lastModified, entityId)

    /**
     * Returns the failed veterinarian ids as given by the query.
     */
    private fun loadFailedVeterinarianIdsInternal(): List<Uuid> =
        dbEntities.loadFailedVeterinarianIds(orgId).executeAsList()

    /**
     * Null for an unknown veterinarian id.
     */
    private fun loadVeterinarianInternal(entityId: Uuid): VeterinarianEntity? =
        dbEntities.loadVeterinarian(entityId).executeAsOneOrNull()

    // Records
    private fun updateRecordSyncTimeBlock(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> =
        runCatching { dbEntities.updateRecordSyncTime(serverLastSyncTime, entityId) }

    /**
     * Error update for one record, returned as a Result.
     */
    private fun updateRecordSyncErrorBlock(entityId: Uuid, error: String, lastModified: Long): Result<Unit> =
        runCatching { dbEntities.updateRecordSyncError(error, lastModified, entityId) }

    private fun loadRecordMaxServerSyncInfoBlock(type: RecordType): Result<ServerSyncInfo?> = runCatching {
        // The record type narrows both the max query and the id list, so types never share a
        // timestamp.
        serverSyncInfoOf(dbEntities.loadRecordMaxServerLastSyncTime(orgId, type).executeAsOne().MAX) {
            // Ids of records of this type at exactly the max time.
            dbEntities.listRecordIdsWithServerSyncTime(orgId, type, it).executeAsList()
        }
    }

    /**
     * Failed ids for one record type in this organization.
     */
    private fun loadFailedRecordIdsBlock(type: RecordType): Result<List<Uuid>> =
        runCatching { dbEntities.loadFailedRecordIds(orgId, type).executeAsList() }

    /**
     * Null when the record id is unknown.
     */
    private fun loadRecordBlock(entityId: Uuid): Result<RecordEntity?> =
        runCatching { dbEntities.loadRecord(entityId).executeAsOneOrNull() }

    /**
     * The upsert runs inside a transaction, so its statements commit together; an exception rolls
     * it back and becomes a failure.
     */
    private fun saveBaseRecordBlock(entity: RecordEntity): Result<Unit> =
        runCatching { dbEntities.transaction { upsertBaseRecord(dbEntities, entity) } }

    /**
     * The action is built with the connector and invoked once on each call.
     */
    private fun listRecordsWithDataThatShouldBeUploadedBlock(): Result<List<RecordToUpload>> =
        ListRecordsToUploadAction(this)()

    /**
     * Writes the data url, hash and upload timestamp on the record row matched by entityId.
     */
    private fun updateRecordBlock(dataUrl: String, dataHash: String, uploadTimestamp: Long, entityId: Uuid) =
        dbEntities.updateRecordDataInfo(dataUrl, dataHash, uploadTimestamp, entityId)

    /**
     * Anesthetic view rows for this organization, minus the ignored ids.
     */
    private fun loadAnestheticBlock(ignoredIds: List<Uuid>, limit: Long): List<AnestheticRecordEntityView> =
        dbEntities.loadAnestheticRecordsToBeUploaded(orgId, ignoredIds, limit).executeAsList()

    private fun loadNibpBlock(ignoredIds: List<Uuid>, limit: Long): List<NibpRecordEntityView> =
        dbEntities.loadNibpRecordsToBeUploaded(orgId, ignoredIds, limit).executeAsList()

    /**
     * NibpUpsertTransaction is passed as the transaction body and runs with base and specific
     * inside one transaction.
     */
    private fun saveNibpBlock(base: RecordEntity, specific: NibpRecordEntity) =
        dbEntities.transaction(body = NibpUpsertTransaction(dbEntities, base, specific))

    private fun loadEcgBlock(ignoredIds: List<Uuid>, limit: Long): List<EcgRecordEntityView> =
        dbEntities.loadEcgRecordsToBeUploaded(orgId, ignoredIds, limit).executeAsList()

    /**
     * Same as the NIBP save, using the ECG upsert body.
     */
    private fun saveEcgBlock(base: RecordEntity, specific: EcgRecordEntity) =
        dbEntities.transaction(body = EcgUpsertTransaction(dbEntities, base, specific))

    // ECG reports
    private fun maxServerSyncInfoQuery(queries: SynchronizableQueries): Result<ServerSyncInfo?> = runCatching {
        // queries is always dbEntities at the call site; a null max gives null info.
        serverSyncInfoOf(queries.loadEcgReportMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
            queries.listEcgReportIdsWithServerSyncTime(orgId, it).executeAsList()
        }
    }

    /**
     * Batch of ECG reports, capped at limit and excluding ignoredIds.
     */
    private fun uploadableEcgReportsQuery(queries: SynchronizableQueries, ignoredIds: List<Uuid>, limit: Long): Result<List<EcgReportEntity>> =
        runCatching { queries.loadEcgReportsToBeUploaded(orgId, ignoredIds, limit).executeAsList() }

    /**
     * Sync time update for one ECG report.
     */
    private fun ecgReportSyncTimeUpdate(queries: SynchronizableQueries, serverLastSyncTime: Long, entityId: Uuid): Result<Unit> =
        runCatching { queries.updateEcgReportSyncTime(serverLastSyncTime, entityId) }

    /**
     * Error update for one ECG report.
     */
    private fun ecgReportSyncErrorUpdate(queries: SynchronizableQueries, error: String, lastModified: Long, entityId: Uuid): Result<Unit> =
        runCatching { queries.updateEcgReportSyncError(error, lastModified, entityId) }

    /**
     * Failed ECG report ids of this organization.
     */
    private fun failedEcgReportIdsQuery(queries: SynchronizableQueries): Result<List<Uuid>> =
        runCatching { queries.loadFailedEcgReportIds(orgId).executeAsList() }

    /**
     * Null when no ECG report has this id.
     */
    private fun ecgReportQuery(queries: SynchronizableQueries, entityId: Uuid): Result<EcgReportEntity?> =
        runCatching { queries.loadEcgReport(entityId).executeAsOneOrNull() }

    /**
     * Stores the analysis url on the report given by reportId.
     */
    private fun updateEcgReportAnalysisUrlBlock(analysisUrl: String, reportId: Uuid): Result<Unit> =
        runCatching { dbEntities.updateEcgReportAnalysisUrl(analysisUrl, reportId) }

    /**
     * Reports of this organization picked out by the analysis query.
     */
    private fun loadEcgReportsWithAnalysisToBeUploadedBlock(): Result<List<EcgReportEntity>> =
        runCatching { dbEntities.loadEcgReportsWithAnalysisToBeUploaded(orgId).executeAsList() }

    // Telemedicine report requests
    private fun loadTelemedicineReportRequestMaxServerSyncTimeBlock(): Result<Long?> =
        runCatching { dbEntities.loadTelemedicineReportRequestMaxServerSyncTime(orgId).executeAsOne().MAX }

    private fun saveTelemedicineReportRequestBlock(remoteReport: TelemedicineReportRequestEntity): Result<TelemedicineReportRequestEntity> =
        runCatching {
            // Insert-or-replace, so saving a request whose id already exists overwrites that row.
            dbEntities.insertOrReplaceTelemedicineReportRequest(remoteReport)
            // The input entity is returned unchanged as the success value.
            remoteReport
        }

    /**
     * Stores only the error text on one request.
     */
    private fun updateTelemedicineReportRequestSyncErrorBlock(error: String, entityId: Uuid): Result<Unit> =
        runCatching { dbEntities.updateTelemedicineReportRequestSyncError(error, entityId) }

    /**
     * Requests of this organization that the error query returns.
     */
    private fun loadTelemedicineReportRequestsWithErrorBlock(): Result<List<LoadTelemedicineReportRequestsWithError>> =
        runCatching { dbEntities.loadTelemedicineReportRequestsWithError(orgId).executeAsList() }

    /**
     * Throws and fails the Result when no request has this id.
     */
    private fun loadTelemedicineReportRequestBlock(id: Uuid): Result<TelemedicineReportRequestEntity> =
        runCatching { dbEntities.loadTelemedicineReportRequest(id).executeAsOne() }

    // NIBP results
    private fun loadMaxServerSyncInfoOnDispatcher(): Result<ServerSyncInfo?> = runCatching {
        // NIBP result max time with ids at that time; null max gives null info.
        serverSyncInfoOf(dbNibpResults.loadMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
            dbNibpResults.listIdsWithServerSyncTime(orgId, it).executeAsList()
        }
    }

    /**
     * NIBP results to upload, capped at limit.
     */
    private fun loadResultsToBeUploadedOnDispatcher(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpResultEntity>> =
        runCatching { dbNibpResults.loadEntitiesToBeUploaded(orgId, ignoredIds, limit).executeAsList() }

    /**
     * Insert-or-replace of one NIBP result.
     */
    private fun saveNibpResultOnDispatcher(entity: NibpResultEntity): Result<Unit> =
        runCatching { dbNibpResults.insertOrReplace(entity) }

    /**
     * Server sync time update for one NIBP result.
     */
    private fun updateResultsToBeUploadedOnDispatcher(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> =
        runCatching { dbNibpResults.updateSyncTime(serverLastSyncTime, entityId) }

    /**
     * Error and lastModified update for one NIBP result.
     */
    private fun updateResultSyncErrorOnDispatcher(entityId: Uuid, error: String, lastModified: Long): Result<Unit> =
        runCatching { dbNibpResults.updateSyncError(error, lastModified, entityId) }

    /**
     * Failed NIBP result ids of this organization.
     */
    private fun loadFailedResultIdsOnDispatcher(): Result<List<Uuid>> =
        runCatching { dbNibpResults.loadFailedIds(orgId).executeAsList() }

    /**
     * Null when no NIBP result has this id.
     */
    private fun loadResultOnDispatcher(entityId: Uuid): Result<NibpResultEntity?> =
        runCatching { dbNibpResults.load(entityId).executeAsOneOrNull() }

    // Monitor events
    private fun loadMonitorEventMaxServerSyncInfoInternal(): ServerSyncInfo? =
        serverSyncInfoOf(dbMonitorEvents.loadMaxServerLastSyncTime(orgId).executeAsOne().MAX) {
            // Ids of monitor events at exactly the newest sync time.
            dbMonitorEvents.listIdsWithServerSyncTime(orgId, it).executeAsList()
        }

    /**
     * Unwrapped batch query; the public method catches its exceptions.
     */
    private fun loadMonitorEventsToBeUploadedInternal(ignoredIds: List<Uuid>, limit: Long): List<MonitorEventEntity> =
        dbMonitorEvents.loadEntitiesToBeUploaded(orgId, ignoredIds, limit).executeAsList()

    /**
     * Insert-or-replace, so an existing id is overwritten.
     */
    private fun saveMonitorEventInternal(entity: MonitorEventEntity) = dbMonitorEvents.insertOrReplace(entity)

    /**
     * Sync time update for one monitor event.
     */
    private fun updateMonitorEventSyncTimeInternal(serverLastSyncTime: Long, entityId: Uuid) =
        dbMonitorEvents.updateSyncTime(serverLastSyncTime, entityId)

    /**
     * Error and lastModified update for one monitor event.
     */
    private fun updateMonitorEventSyncErrorInternal(error: String, lastModified: Long, entityId: Uuid) =
        dbMonitorEvents.updateSyncError(error, lastModified, entityId)

    /**
     * Failed monitor event ids of this organization.
     */
    private fun loadFailedMonitorEventIdsInternal(): List<Uuid> =
        dbMonitorEvents.loadFailedIds(orgId).executeAsList()

    /**
     * Throws when the id is unknown, which the caller turns into a failed Result.
     */
    private fun loadMonitorEventInternal(entityId: Uuid): MonitorEventEntity =
        dbMonitorEvents.load(entityId).executeAsOne()
}
