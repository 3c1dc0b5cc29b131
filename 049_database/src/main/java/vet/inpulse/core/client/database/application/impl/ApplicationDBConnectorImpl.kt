/*
 * Stores and reads establishments, patients, owners, veterinarians, records with their data,
 * reports and organization settings through SQLDelight query groups. The selected organization is
 * held in one shared StateFlow: lists built through onChangeOrg re-subscribe to each newly
 * selected organization's query, while record-, owner- and patient-scoped flows subscribe
 * directly. One-shot calls mostly go through onDb, and writes that touch several tables run in one
 * transaction, often via a helper body object given this connector or its query group.
 * changeOrganization has to run first: until then org-scoped flows stay silent, calls that read
 * currentOrgId.value with error() fail, and entity saves pass a null org to toDbEntity.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.GeneralQueries
import vet.inpulse.core.client.database.OrgConfigurationEntity
import vet.inpulse.core.client.database.Organization
import vet.inpulse.core.client.database.OrganizationUser
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.client.database.application.converters.toBaseRecordEntity
import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.client.database.databaseLogModule
import vet.inpulse.core.client.database.utils.AnestheticUpsertTransaction
import vet.inpulse.core.client.database.utils.ClientDatabase
import vet.inpulse.core.client.database.utils.EcgUpsertTransaction
import vet.inpulse.core.client.database.utils.NibpUpsertTransaction
import vet.inpulse.core.client.database.utils.upsertEcgReport
import vet.inpulse.core.client.database.utils.upsertEstablishment
import vet.inpulse.core.client.database.utils.upsertOwner
import vet.inpulse.core.client.database.utils.upsertPatient
import vet.inpulse.core.client.database.utils.upsertVeterinarian
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.OrgConfiguration
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.RecordDataElement
import vet.inpulse.core.models.model.RecordDataType
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.InpulseExperimental
import vet.inpulse.core.client.database.application.impl.deleteMonitorEvent as deleteMonitorEventFromDb
import vet.inpulse.core.client.database.application.impl.deleteOwner as deleteOwnerFromDb
import vet.inpulse.core.client.database.application.impl.saveOrganization as saveOrganizationToDb
import vet.inpulse.core.client.database.application.impl.saveUser as saveUserToDb
import vet.inpulse.core.client.database.application.impl.updateOwnerFromPatient as updateOwnerOfPatient

/**
 * The application's view of the local database, scoped to the organization selected with
 * changeOrganization. Observed lists follow that organization and are re-read whenever one of
 * their tables changes. Every save stamps lastModified with the current time and marks the row as
 * not yet synchronized, so the next sync uploads it; deletions only flag the row. All database
 * work runs on the client database dispatcher and failures come back as a failed Result.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class ApplicationDBConnectorImpl(
    internal val db: DatabaseInpulse,
    internal val r: StringsRepository,
) : ApplicationDBConnector {
    /**
     * Query groups shared by every method; they are internal, so the helpers that receive this
     * connector as an argument can reach them within the module.
     */
    internal val dbEntities: SynchronizableQueries = db.synchronizableQueries
    internal val dbGeneral: GeneralQueries = db.generalQueries
    internal val logger: LoggerInterface = databaseLogModule.getLogger("ApplicationDBConnector")

    /**
     * A getter, not a stored value, so ClientDatabase.dispatcher is read again on each use.
     */
    private val dispatcher: CoroutineDispatcher get() = ClientDatabase.dispatcher

    /**
     * Starts as null, so org-scoped observers wait and org-requiring calls fail until
     * changeOrganization sets a value; only this class writes it, and others see the read-only
     * view below.
     */
    private val _currentOrgId = MutableStateFlow<Uuid?>(null)
    override val currentOrgId: StateFlow<Uuid?> = _currentOrgId.asStateFlow()

    /**
     * Epoch milliseconds from the companion clock; used for every lastModified stamp and delete
     * flag written here.
     */
    private fun now(): Long = clock.now().toEpochMilliseconds()

    /**
     * Builds the flow for the selected organization and starts over when it changes; nothing is
     * emitted while no organization is selected.
     */
    private fun <T> onChangeOrg(op: (Uuid) -> Flow<T>): Flow<T> =
        currentOrgId.filterNotNull().flatMapLatest { orgId -> op(orgId) }

    /**
     * runCatching sits inside withContext, so anything thrown by the block, including
     * error("current org is null"), comes back as Result.failure on the database dispatcher
     * instead of propagating.
     */
    private suspend fun <T> onDb(block: suspend () -> T): Result<T> =
        withContext(dispatcher) { runCatching { block() } }

    /**
     * Inserts only when the lookup finds nothing, so repeated calls for the same id leave a single
     * organization row.
     */
    internal fun insertOrgIfNotExist(orgId: Uuid) {
        if (dbGeneral.loadOrganization(orgId).executeAsOneOrNull() == null) {
            dbGeneral.insertOrganization(Organization(orgId))
        }
    }

    /**
     * Removes the record's stored data of one type; together with saveAllNewData it replaces that
     * data.
     */
    internal fun clearAllDataFromRecord(type: RecordDataType, recordId: Uuid) {
        // Exhaustive over RecordDataType; UNKNOWN throws, and inside updateRecordData's
        // transaction that throw also stops the following inserts.
        when (type) {
            RecordDataType.NIBP_RESULT -> db.nibpResultQueries.deleteAllFromRecord(recordId)
            RecordDataType.MONITOR_EVENT -> db.monitorEventQueries.deleteAllFromRecord(recordId)
            RecordDataType.DRUG_INFUSION -> db.drugInfusionsQueries.deleteAllFromRecord(recordId)
            RecordDataType.UNKNOWN -> error("unknown record data type")
        }
    }

    /**
     * Each element is routed to the table for its own class, not by any RecordDataType, so a list
     * may fill several tables; the default lastModified is taken once per call, giving every row
     * the same stamp.
     */
    internal fun saveAllNewData(
        dataList: Collection<RecordDataElement>,
        recordId: Uuid,
        orgId: Uuid,
        lastModified: Long = now(),
    ) {
        dataList.forEach { element ->
            when (element) {
                is NibpResultElement -> db.nibpResultQueries.insertOrReplace(element.toDbEntity(recordId, lastModified, orgId))
                is MonitorEventElement -> db.monitorEventQueries.insertOrReplace(element.toDbEntity(recordId, lastModified, orgId))
                is DrugInfusionElement -> db.drugInfusionsQueries.insertOrReplace(element.toDbEntity(recordId, lastModified, orgId))
            }
        }
    }

    // Organization configurations
    override suspend fun loadOrgConfigurationOrNull(orgId: Uuid, config: OrgConfiguration): Result<String?> = onDb {
        // Keyed by the configuration's name and the org; yields null when no row matches.
        dbGeneral.loadOrgConfiguration(config.name, orgId).executeAsOneOrNull()?.value_
    }

    override suspend fun saveOrgConfiguration(orgId: Uuid, configuration: OrgConfiguration, value: String): Result<Unit> = onDb {
        // A plain write: no lastModified stamp or sync marker is set for configuration rows.
        dbGeneral.saveOrgConfiguration(OrgConfigurationEntity(orgId, configuration.name, value))
    }

    override suspend fun saveOrgConfigurations(orgId: Uuid, userConfigurations: Map<OrgConfiguration, String?>): Result<Unit> = onDb {
        // The whole map is written inside one transaction by SaveOrgConfigurationsBlock, so either
        // all entries are stored or the failure rolls them all back.
        dbGeneral.transaction(body = SaveOrgConfigurationsBlock(this, userConfigurations, orgId))
    }

    // Organization
    override suspend fun changeOrganization(orgId: Uuid?): Result<Unit> = onDb {
        // Rows of the organization refer to it, so it is stored before anything is saved for it.
        orgId?.let { insertOrgIfNotExist(it) }
        // StateFlow drops equal values, so choosing the same org again does not restart observers;
        // setting null leaves existing onChangeOrg flows on the last organization, because
        // filterNotNull skips the null.
        _currentOrgId.value = orgId
    }

    override suspend fun loadUserByAccountIdOrNull(accountId: String): Result<OrganizationUser?> = onDb {
        dbGeneral.loadUserByAccountId(accountId).executeAsOneOrNull()
    }

    /**
     * Not wrapped in onDb: the aliased top-level saveUser already returns a Result and only needs
     * the dispatcher.
     */
    override suspend fun saveUser(user: OrganizationUser): Result<OrganizationUser> =
        withContext(dispatcher) { saveUserToDb(user) }

    override suspend fun moveAllDataFromOneOrganizationToCurrent(fromOrg: Uuid?): Result<Unit> = onDb {
        // MoveAllDataTransaction receives this connector and the source org (possibly null), and
        // its work runs in one transaction.
        dbGeneral.transaction(body = MoveAllDataTransaction(this, fromOrg))
    }

    override suspend fun loadAllOrganizationIds(): Result<List<Uuid>> = onDb {
        dbGeneral.loadAllOrganizations().executeAsList()
    }

    override suspend fun saveOrganization(orgId: Uuid): Result<Unit> =
        withContext(dispatcher) { saveOrganizationToDb(orgId) }

    /**
     * Not sampled, unlike the list observers below, so every table change re-reads the maximum.
     */
    override fun observeMaxLastModified(): Flow<Instant?> =
        MaxLastModifiedFlow(onChangeOrg { orgId -> dbEntities.observeMaxLastModified(orgId).asFlow() }).flowOn(dispatcher)

    // Establishments
    override fun observeEstablishments(sampleDuration: Duration): Flow<List<Establishment>> =
        EstablishmentsFlow(onChangeOrg { orgId -> dbEntities.listNonDeletedEstablishments(orgId).asFlow() }.sample(sampleDuration))
            .flowOn(dispatcher)

    override suspend fun loadEstablishment(id: Uuid): Result<Establishment?> = onDb {
        // Loaded by id alone, without checking the selected organization or the deleted flag.
        dbEntities.loadEstablishment(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveEstablishment(establishment: Establishment): Result<Establishment> {
        // Stamping lastModified with now() and zeroing serverSyncTime is what marks the row for
        // upload; saving at T ms stores lastModified = T, serverSyncTime = 0.
        val saved = establishment.copy(lastModified = now(), serverSyncTime = 0L)
        // The caller gets the stamped copy only if the upsert succeeds; a failed upsert passes its
        // failure through map unchanged.
        return dbEntities.upsertEstablishment(saved.toDbEntity(currentOrgId.value), dispatcher).map { saved }
    }

    override suspend fun deleteEstablishment(id: Uuid): Result<Unit> = onDb {
        // Soft delete: sets the flag and bumps lastModified to now() so the change is
        // synchronized.
        dbEntities.updateDeleteStatusFromEstablishment(true, now(), id)
    }

    // Patients
    override fun observePatients(sampleDuration: Duration): Flow<List<PatientItem>> =
        PatientsFlow(onChangeOrg { orgId -> dbEntities.listPatientItems(orgId).asFlow() }.sample(sampleDuration), this)
            .flowOn(dispatcher)

    override suspend fun loadPatientItem(patientId: Uuid): Result<PatientItem?> = onDb {
        // Unlike the other converters, this one needs the StringsRepository r.
        dbEntities.loadPatientItem(patientId).executeAsOneOrNull()?.toModel(r)
    }

    override suspend fun loadPatient(id: Uuid): Result<Patient?> = onDb {
        dbEntities.loadPatient(id).executeAsOneOrNull()?.toModel()
    }

    /**
     * Bound to the owner only; it does not go through onChangeOrg, so it emits without waiting for
     * an organization.
     */
    override fun observePatientsFromOwner(ownerId: Uuid): Flow<List<PatientItem>> =
        PatientsFromOwnerFlow(dbEntities.listPatientItemsFromOwner(ownerId).asFlow(), this).flowOn(dispatcher)

    override suspend fun savePatient(patient: Patient): Result<Patient> {
        val saved = patient.copy(lastModified = now(), serverSyncTime = 0L)
        // currentOrgId.value is read at call time; a later organization change does not affect
        // this row.
        return dbEntities.upsertPatient(saved.toDbEntity(currentOrgId.value), dispatcher).map { saved }
    }

    /**
     * markPatientDeleted returns its own Result, so only the dispatcher switch is added here.
     */
    override suspend fun deletePatient(id: Uuid): Result<Unit> = withContext(dispatcher) { markPatientDeleted(id) }

    override suspend fun updateOwnerFromPatient(patientId: Uuid, newOwnerId: Uuid): Result<Unit> =
        withContext(dispatcher) { updateOwnerOfPatient(newOwnerId = newOwnerId, patientId = patientId) }

    // Owners
    override fun observeOwners(sampleDuration: Duration): Flow<List<Owner>> =
        OwnersFlow(onChangeOrg { orgId -> dbEntities.listNonDeletedOwners(orgId).asFlow() }.sample(sampleDuration))
            .flowOn(dispatcher)

    override suspend fun loadOwner(id: Uuid): Result<Owner?> = onDb {
        dbEntities.loadOwner(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveOwner(owner: Owner): Result<Owner> {
        // Same stamping as the other entity saves: lastModified = now(), serverSyncTime = 0.
        val saved = owner.copy(lastModified = now(), serverSyncTime = 0L)
        return dbEntities.upsertOwner(saved.toDbEntity(currentOrgId.value), dispatcher).map { saved }
    }

    /**
     * Delegates to the aliased top-level deleteOwner, which returns its own Result.
     */
    override suspend fun deleteOwner(id: Uuid): Result<Unit> = withContext(dispatcher) { deleteOwnerFromDb(id) }

    // Veterinarians
    override fun observeVeterinarians(sampleDuration: Duration): Flow<List<Veterinarian>> =
        ObserveVeterinariansFlow(onChangeOrg { orgId -> dbEntities.listNonDeletedVeterinarians(orgId).asFlow() }.sample(sampleDuration))
            .flowOn(dispatcher)

    override suspend fun loadVeterinarian(id: Uuid): Result<Veterinarian?> = onDb {
        // Loaded by id alone, whatever the selected organization.
        dbEntities.loadVeterinarian(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveVeterinarian(veterinarian: Veterinarian): Result<Veterinarian> {
        val saved = veterinarian.copy(lastModified = now(), serverSyncTime = 0L)
        return dbEntities.upsertVeterinarian(saved.toDbEntity(currentOrgId.value), dispatcher).map { saved }
    }

    override suspend fun deleteVeterinarian(id: Uuid): Result<Unit> = onDb {
        // Soft delete with a fresh lastModified, like the other entity deletes.
        dbEntities.updateDeleteStatusFromVeterinarian(true, now(), id)
    }

    override suspend fun loadVeterinariansFromUser(userId: Uuid): Result<List<Veterinarian>> = onDb {
        // A missing organization throws here, and onDb turns it into a failed Result.
        val orgId = currentOrgId.value ?: error("current org is null")
        dbEntities.listVeterinariansFromUser(orgId, userId).executeAsList().map { it.toModel() }
    }

    /**
     * Not sampled, so each change to the user's veterinarian rows emits at once.
     */
    override fun observeVeterinariansFromUser(userId: Uuid): Flow<List<Veterinarian>> =
        ObserveVeterinariansFromUserFlow(onChangeOrg { orgId -> dbEntities.listVeterinariansFromUser(orgId, userId).asFlow() })
            .flowOn(dispatcher)

    // Records
    override suspend fun deleteRecord(id: Uuid): Result<Unit> = withContext(dispatcher) { markRecordDeleted(id) }

    override suspend fun loadRecordStart(recordId: Uuid): Result<Long?> = onDb {
        // Null when no row matches the id.
        dbEntities.loadRecordStart(recordId).executeAsOneOrNull()
    }

    /**
     * Sampled, and given this connector so the flow can resolve further data while mapping rows.
     */
    override fun observeRecords(sampleDuration: Duration): Flow<List<RecordItem>> =
        ObserveRecordsMapFlow(onChangeOrg { orgId -> dbEntities.listAllNonDeletedRecords(orgId).asFlow() }.sample(sampleDuration), this)
            .flowOn(dispatcher)

    /**
     * Scoped to the patient only, without onChangeOrg or sampling.
     */
    override fun observeRecordsFromPatient(patientId: Uuid): Flow<List<RecordItem>> =
        ObserveRecordsFromPatientMapFlow(dbEntities.listAllNonDeletedRecordsFromPatient(patientId).asFlow(), this).flowOn(dispatcher)

    /**
     * Emits whenever the record's query result changes; a missing row can surface as null.
     */
    override fun observeRecord(recordId: Uuid): Flow<RecordItem?> =
        ObserveRecordMapFlow(dbEntities.loadRecordItem(recordId).asFlow(), this).flowOn(dispatcher)

    override suspend fun loadBaseRecordEntity(recordId: Uuid): Result<RecordEntity?> = onDb {
        // Returns the raw database row without converting it to a model.
        dbEntities.loadRecord(recordId).executeAsOneOrNull()
    }

    override suspend fun loadRecordMetadata(recordId: Uuid): Result<RecordMetadata> = onDb {
        // executeAsOne throws when the record does not exist, so a missing record becomes a
        // failure, not null.
        val metadata = dbEntities.loadRecordMetadata(recordId).executeAsOne().metadata
        // Both a null metadata column and a null parse result from fromJson fail with the same
        // message.
        checkNotNull(metadata?.let { RecordMetadata.fromJson(it) }) { "record $recordId has no metadata" }
    }

    // Anesthetic records
    override suspend fun loadAnestheticRecord(id: Uuid): Result<AnestheticRecord?> = onDb {
        dbEntities.loadAnestheticRecord(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveAnestheticRecord(record: AnestheticRecord): Result<AnestheticRecord> = onDb {
        val saved = record.copy(lastModified = now(), serverSyncTime = 0L)
        // The shared record row and the anesthetic-specific row are written in one transaction, so
        // neither is stored without the other.
        dbEntities.transaction(
            body = AnestheticUpsertTransaction(dbEntities, saved.toBaseRecordEntity(currentOrgId.value), saved.toDbEntity())
        )
        // Returns the stamped copy, so the caller sees the lastModified value that was stored.
        saved
    }

    override suspend fun loadAnestheticRecords(ids: Collection<Uuid>?): Result<Collection<AnestheticRecord>> = onDb {
        // A non-null ids selects exactly those records; null means every anesthetic record of the
        // selected organization, which then must be set.
        val query = if (ids != null) {
            dbEntities.loadAnestheticRecords(ids)
        } else {
            dbEntities.loadAllAnestheticRecords(currentOrgId.value ?: error("current org is null"))
        }
        query.executeAsList().map { it.toModel() }
    }

    // NIBP records
    override suspend fun loadNibpRecord(id: Uuid): Result<NibpRecord?> = onDb {
        dbEntities.loadNibpRecord(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveNibpRecord(record: NibpRecord): Result<NibpRecord> = onDb {
        val saved = record.copy(lastModified = now(), serverSyncTime = 0L)
        // Same pattern as the anesthetic save: base row plus NIBP row in one transaction.
        dbEntities.transaction(
            body = NibpUpsertTransaction(dbEntities, saved.toBaseRecordEntity(currentOrgId.value), saved.toDbEntity())
        )
        saved
    }

    override suspend fun loadNibpRecords(ids: Collection<Uuid>?): Result<Collection<NibpRecord>> = onDb {
        // ids null loads the whole organization; otherwise only the given ids.
        val query = if (ids != null) {
            dbEntities.loadNibpRecords(ids)
        } else {
            dbEntities.loadAllNibpRecords(currentOrgId.value ?: error("current org is null"))
        }
        query.executeAsList().map { it.toModel() }
    }

    override suspend fun saveNibpRecordFavoriteMeasurement(recordId: Uuid, measurementTime: Long?): Result<Unit> = onDb {
        // The favorite is part of the record, so the record is marked as changed for the next sync.
        dbEntities.transaction {
            dbEntities.updateNibpRecordPresentedResult(measurementTime, recordId)
            // Only the record's lastModified is bumped; serverSyncTime is left as stored.
            dbEntities.updateRecordLastModified(now(), recordId)
        }
    }

    // ECG records
    override suspend fun loadEcgRecord(id: Uuid): Result<EcgRecord?> = onDb {
        dbEntities.loadEcgRecord(id).executeAsOneOrNull()?.toModel()
    }

    override suspend fun saveEcgRecord(record: EcgRecord): Result<EcgRecord> = onDb {
        val saved = record.copy(lastModified = now(), serverSyncTime = 0L)
        // Base record row and ECG row are upserted together in one transaction.
        dbEntities.transaction(
            body = EcgUpsertTransaction(dbEntities, saved.toBaseRecordEntity(currentOrgId.value), saved.toDbEntity())
        )
        saved
    }

    override suspend fun loadEcgRecords(ids: Collection<Uuid>?): Result<Collection<EcgRecord>> = onDb {
        // ids null loads every ECG record of the selected organization.
        val query = if (ids != null) {
            dbEntities.loadEcgRecords(ids)
        } else {
            dbEntities.loadAllEcgRecords(currentOrgId.value ?: error("current org is null"))
        }
        query.executeAsList().map { it.toModel() }
    }

    // ECG reports
    override fun observeEcgReportsFromRecord(recordId: Uuid): Flow<List<EcgReportItem>> =
        EcgReportsFromRecordFlow(
            dbEntities.listNonDeletedEcgReportsFromExam(recordId).asFlow(),
            recordId
        ).flowOn(dispatcher)

    override suspend fun saveEcgReportEntity(report: EcgReportEntity): Result<EcgReportEntity> {
        // Reports use serverLastSyncTime, not serverSyncTime, as their sync marker; it is zeroed
        // the same way.
        val saved = report.copy(lastModified = now(), serverLastSyncTime = 0L)
        return dbEntities.upsertEcgReport(saved, dispatcher).map { saved }
    }

    override suspend fun loadEcgReportEntity(reportId: Uuid): Result<EcgReportEntity?> = onDb {
        dbEntities.loadEcgReport(reportId).executeAsOneOrNull()
    }

    override suspend fun deleteEcgReport(reportId: Uuid): Result<Unit> = onDb {
        // Soft delete with a fresh lastModified.
        dbEntities.updateDeleteStatusFromEcgReport(true, now(), reportId)
    }

    // Telemedicine report requests
    override fun observeEcgRemoteReportsFromExam(examId: Uuid): Flow<List<TelemedicineReportRequest>> =
        TelemedicineReportRequestListFlow(dbEntities.listTelemedicineReportRequestsFromRecord(examId).asFlow())
            .flowOn(dispatcher)

    override suspend fun saveEcgRemoteReport(remoteReport: TelemedicineReportRequest): Result<TelemedicineReportRequest> = onDb {
        // The request is stored under the selected organization; it fails without one.
        val orgId = currentOrgId.value ?: error("current org is null")
        dbEntities.insertOrReplaceTelemedicineReportRequest(remoteReport.toDbEntity(orgId))
        // The input is returned unchanged: no lastModified stamp is applied to telemedicine
        // requests.
        remoteReport
    }

    // NIBP results
    override suspend fun saveNibpResult(nibpResult: NibpResultElement, recordId: Uuid): Result<NibpResultElement> = onDb {
        val orgId = currentOrgId.value ?: error("current org is null")
        // The row gets lastModified = now() and the selected organization's id.
        val entity = nibpResult.toDbEntity(recordId, now(), orgId)
        db.nibpResultQueries.insertOrReplace(entity)
        // The id is copied back from the entity so the returned element carries the id of the
        // stored row.
        nibpResult.copy(id = entity.id)
    }

    override suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultElement?> = onDb {
        db.nibpResultQueries.load(entityId).executeAsOneOrNull()?.toModel()
    }

    override suspend fun loadNibpResult(recordId: Uuid, timestamp: Long): Result<NibpResultElement?> = onDb {
        // Matches on record id and timestamp; null when nothing matches, and executeAsOneOrNull
        // throws if more than one row matches.
        db.nibpResultQueries.loadUsingRecordIdAndTimestamp(recordId, timestamp).executeAsOneOrNull()?.toModel()
    }

    override fun observeNibpResults(recordId: Uuid): Flow<List<NibpResultElement>> =
        NibpResultsFlow(db.nibpResultQueries.loadNonDeletedFromRecord(recordId).asFlow().mapToList(dispatcher))

    override suspend fun loadNibpResults(recordId: Uuid): Result<List<NibpResultElement>> = onDb {
        // Deleted rows are filtered out by the query.
        db.nibpResultQueries.loadNonDeletedFromRecord(recordId).executeAsList().map { it.toModel() }
    }

    override suspend fun deleteNibpResult(nibpResultId: Uuid): Result<Unit> =
        withContext(dispatcher) { DeleteNibpResultAction(this@ApplicationDBConnectorImpl, nibpResultId)() }

    // Drug infusions
    override suspend fun saveDrugInfusion(infusion: DrugInfusionElement, recordId: Uuid): Result<DrugInfusionElement> = onDb {
        val orgId = currentOrgId.value ?: error("current org is null")
        // Stamped with now() and the selected organization, like NIBP results.
        val entity = infusion.toDbEntity(recordId, now(), orgId)
        db.drugInfusionsQueries.insertOrReplace(entity)
        // Returns the element with the stored row's id.
        infusion.copy(id = entity.id)
    }

    override suspend fun loadDrugInfusions(recordId: Uuid): Result<List<DrugInfusionElement>> = onDb {
        db.drugInfusionsQueries.loadNonDeletedFromRecord(recordId).executeAsList().map { it.toModel() }
    }

    override suspend fun loadDrugInfusion(infusionId: Uuid): Result<DrugInfusionElement?> = onDb {
        // Loaded by id, without filtering deleted rows.
        db.drugInfusionsQueries.load(infusionId).executeAsOneOrNull()?.toModel()
    }

    override fun observeDrugInfusions(recordId: Uuid): Flow<List<DrugInfusionElement>> =
        DrugInfusionListFlow(db.drugInfusionsQueries.loadNonDeletedFromRecord(recordId).asFlow()).flowOn(dispatcher)

    override suspend fun deleteDrugInfusion(infusionId: Uuid): Result<Unit> = onDb {
        // Soft delete: flag plus a lastModified of now().
        db.drugInfusionsQueries.updateDeletedStatus(true, now(), infusionId)
    }

    // Monitor events
    override suspend fun saveMonitorEvent(event: MonitorEventElement, recordId: Uuid): Result<MonitorEventElement> = onDb {
        val orgId = currentOrgId.value ?: error("current org is null")
        // Fails before any write when no organization is selected.
        val entity = event.toDbEntity(recordId, now(), orgId)
        db.monitorEventQueries.insertOrReplace(entity)
        // Returns the element with the stored row's id.
        event.copy(id = entity.id)
    }

    override suspend fun loadMonitorEvents(recordId: Uuid): Result<List<MonitorEventElement>> = onDb {
        db.monitorEventQueries.loadNonDeletedFromRecord(recordId).executeAsList().map { it.toModel() }
    }

    override suspend fun loadMonitorEvent(eventId: Uuid): Result<MonitorEventElement?> = onDb {
        // Loaded by id, without filtering deleted rows.
        db.monitorEventQueries.load(eventId).executeAsOneOrNull()?.toModel()
    }

    override fun observeMonitorEvents(recordId: Uuid): Flow<List<MonitorEventElement>> =
        MonitorEventsFlow(db.monitorEventQueries.loadNonDeletedFromRecord(recordId).asFlow())
            .flowOn(dispatcher)

    override suspend fun deleteMonitorEvent(eventId: Uuid): Result<Unit> =
        withContext(dispatcher) { deleteMonitorEventFromDb(eventId) }

    // Record data
    override suspend fun <T : RecordDataElement> updateRecordData(
        recordId: Uuid,
        type: RecordDataType,
        dataList: Collection<T>,
        lastModified: Long,
    ): Result<Unit> = onDb {
        // Read before the transaction, so a missing organization fails without touching any row.
        val orgId = currentOrgId.value ?: error("current org is null")
        // The old data of this type is removed and the new list stored in one transaction.
        db.transaction {
            // Example: type NIBP_RESULT with three elements deletes every NIBP result of the
            // record, then inserts the three with the given lastModified; db.transaction spans all
            // query groups, so a throw rolls the delete back.
            clearAllDataFromRecord(type, recordId)
            saveAllNewData(dataList, recordId, orgId, lastModified)
        }
    }

    override suspend fun updateRecordEnd(recordId: Uuid, recordEnd: Long?) {
        // Unlike most methods, a failure is thrown to the caller by getOrThrow instead of being
        // returned.
        withContext(dispatcher) { updateRecordEndResult(this@ApplicationDBConnectorImpl, recordEnd, recordId) }.getOrThrow()
    }

    override suspend fun updateRecordDataInfo(
        recordId: Uuid,
        dataUrl: String?,
        dataHash: String?,
        uploadTimestamp: Long?,
    ): Result<Unit> = onDb {
        // Only the data columns change; lastModified and sync markers are not touched here.
        dbEntities.updateRecordDataInfo(dataUrl, dataHash, uploadTimestamp, recordId)
    }

    // Sync
    @InpulseExperimental
    override suspend fun forceSync() {
        // ForceSyncAction's Result is unwrapped with getOrThrow, so sync failures propagate as
        // exceptions.
        withContext(dispatcher) { ForceSyncAction(this@ApplicationDBConnectorImpl)() }.getOrThrow()
    }

    companion object {
        /**
         * One system clock shared by all instances; now() reads it.
         */
        internal val clock: Clock = Clock.System
    }
}
