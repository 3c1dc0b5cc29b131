/*
 * Declares the suspend storage operations a synchronization layer calls to move establishments,
 * patients, owners, veterinarians, records, ECG reports, telemedicine report requests, NIBP
 * results, monitor events and drug infusions between the local database and a server. Most entity
 * kinds repeat one set of calls: read the highest stored ServerSyncInfo, load a bounded batch to
 * upload, save an entity, stamp a server sync time or a sync error, list failed ids and load one
 * entity. Every method returns Result, so a storage failure comes back as a value rather than a
 * thrown exception. The ignoredIds lists share their type with the loadFailed…Ids results, so a
 * caller can pass one straight into the other.
 */
package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.AnestheticRecordEntityView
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
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.model.RecordType

/**
 * Opting in at the interface covers every member signature that uses the experimental
 * kotlin.uuid.Uuid.
 */
@OptIn(ExperimentalUuidApi::class)
interface SyncDBConnector {
    val orgId: Uuid

    /**
     * The nullable ServerSyncInfo lets an implementation report success with null when it has no
     * synced value to give.
     */
    suspend fun loadEstablishmentMaxServerSyncInfo(): Result<ServerSyncInfo?>
    /**
     * The limit is a Long that caps the batch size, and ignoredIds names entities that the
     * returned batch may leave out.
     */
    suspend fun loadEstablishmentsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EstablishmentEntity>>
    suspend fun saveEstablishment(entity: EstablishmentEntity): Result<Unit>
    suspend fun updateEstablishmentSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    /**
     * The error text and lastModified are stored together for a single entity, so a failed upload
     * can be recorded without touching that entity's server sync time.
     */
    suspend fun updateEstablishmentSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedEstablishmentIds(): Result<List<Uuid>>
    /**
     * Unlike loadPatient, the entity type is non-null, so a successful result always carries an
     * entity, and a missing one can only come back as a failure.
     */
    suspend fun loadEstablishment(entityId: Uuid): Result<EstablishmentEntity>

    suspend fun loadPatientMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadPatientsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<PatientEntity>>
    suspend fun savePatient(entity: PatientEntity): Result<Unit>
    suspend fun updatePatientSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updatePatientSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedPatientIds(): Result<List<Uuid>>
    suspend fun loadPatient(entityId: Uuid): Result<PatientEntity?>

    suspend fun loadOwnerMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadOwnersToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<OwnerEntity>>
    suspend fun saveOwner(entity: OwnerEntity): Result<Unit>
    suspend fun updateOwnerSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateOwnerSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedOwnerIds(): Result<List<Uuid>>
    suspend fun loadOwner(entityId: Uuid): Result<OwnerEntity?>

    suspend fun loadVeterinarianMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadVeterinariansToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<VeterinarianEntity>>
    suspend fun saveVeterinarian(entity: VeterinarianEntity): Result<Unit>
    suspend fun updateVeterinarianSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateVeterinarianSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedVeterinarianIds(): Result<List<Uuid>>
    suspend fun loadVeterinarian(entityId: Uuid): Result<VeterinarianEntity?>

    /**
     * Records share one table of calls, so the highest sync info and the failed ids are asked for
     * per RecordType, not per method.
     */
    suspend fun loadRecordMaxServerSyncInfo(type: RecordType): Result<ServerSyncInfo?>
    /**
     * Stores only the shared record part, while the per-kind saves below take both the base and
     * the kind-specific entity.
     */
    suspend fun saveBaseRecord(entity: RecordEntity): Result<Unit>
    suspend fun updateRecordSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateRecordSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    /**
     * Stores where a record's data went, with its hash and upload time, separately from the
     * sync-time stamp in updateRecordSyncTime.
     */
    suspend fun updateRecord(
        entityId: Uuid,
        dataUrl: String,
        dataHash: String,
        uploadTimestamp: Long
    ): Result<Unit>
    suspend fun loadFailedRecordIds(type: RecordType): Result<List<Uuid>>
    /**
     * Like the patient, owner, veterinarian, ECG report and NIBP result loads, this one returns a
     * nullable entity inside Result, so a record that is not found can come back as success with
     * null rather than as a failure.
     */
    suspend fun loadRecord(entityId: Uuid): Result<RecordEntity?>
    /**
     * Takes no ignoredIds or limit and returns RecordToUpload summaries rather than full entities.
     */
    suspend fun listRecordsWithDataThatShouldBeUploaded(): Result<List<RecordToUpload>>

    /**
     * The three record kinds load views for upload but have no sync-time or error updates of their
     * own, so those go through the shared updateRecord… calls by record id.
     */
    suspend fun loadAnestheticRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<AnestheticRecordEntityView>>
    suspend fun saveAnestheticRecord(base: RecordEntity, specific: AnestheticRecordEntity): Result<Unit>
    suspend fun loadNibpRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpRecordEntityView>>
    suspend fun saveNibpRecord(base: RecordEntity, specific: NibpRecordEntity): Result<Unit>
    suspend fun loadEcgRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgRecordEntityView>>
    suspend fun saveEcgRecord(base: RecordEntity, specific: EcgRecordEntity): Result<Unit>

    suspend fun loadEcgReportMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadEcgReportsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgReportEntity>>
    suspend fun saveEcgReport(entity: EcgReportEntity): Result<Unit>
    suspend fun updateEcgReportSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateEcgReportSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedEcgReportIds(): Result<List<Uuid>>
    suspend fun loadEcgReport(entityId: Uuid): Result<EcgReportEntity?>
    /**
     * The argument order is URL first, then id, the reverse of the other updates, but the String
     * and Uuid types keep a swapped call from compiling.
     */
    suspend fun updateEcgReportAnalysisUrl(analysisUrl: String, reportId: Uuid): Result<Unit>
    /**
     * Unlike loadEcgReportsToBeUploaded, this takes no ignoredIds or limit.
     */
    suspend fun loadEcgReportsWithAnalysisToBeUploaded(): Result<List<EcgReportEntity>>

    /**
     * Returns a bare nullable Long rather than ServerSyncInfo, unlike the other kinds.
     */
    suspend fun loadTelemedicineReportRequestMaxServerSyncTime(): Result<Long?>
    /**
     * Returns the saved entity instead of Unit, so the caller receives the stored value back.
     */
    suspend fun saveTelemedicineReportRequest(remoteReport: TelemedicineReportRequestEntity): Result<TelemedicineReportRequestEntity>
    /**
     * Takes no lastModified, unlike the other sync-error updates.
     */
    suspend fun updateTelemedicineReportRequestSyncError(entityId: Uuid, error: String): Result<Unit>
    /**
     * Returns rows of LoadTelemedicineReportRequestsWithError rather than a list of ids.
     */
    suspend fun loadTelemedicineReportRequestsWithError(): Result<List<LoadTelemedicineReportRequestsWithError>>
    suspend fun loadTelemedicineReportRequest(id: Uuid): Result<TelemedicineReportRequestEntity>

    suspend fun loadNibpResultMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadNibpResultsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpResultEntity>>
    suspend fun saveNibpResult(entity: NibpResultEntity): Result<Unit>
    /**
     * Takes the same id and serverLastSyncTime as the other update…SyncTime calls and is the only
     * method for NIBP results with that shape.
     */
    suspend fun updateNibpResultsToBeUploaded(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateNibpResultSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedNibpResultIds(): Result<List<Uuid>>
    suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultEntity?>

    suspend fun loadMonitorEventMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadMonitorEventsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<MonitorEventEntity>>
    suspend fun saveMonitorEvent(entity: MonitorEventEntity): Result<Unit>
    suspend fun updateMonitorEventSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateMonitorEventSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedMonitorEventIds(): Result<List<Uuid>>
    /**
     * The non-null entity type means a monitor event that is not found must come back as a
     * failure.
     */
    suspend fun loadMonitorEvent(entityId: Uuid): Result<MonitorEventEntity>

    suspend fun loadDrugInfusionMaxServerSyncInfo(): Result<ServerSyncInfo?>
    suspend fun loadDrugInfusionsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<DrugInfusionEntity>>
    suspend fun saveDrugInfusion(entity: DrugInfusionEntity): Result<Unit>
    suspend fun updateDrugInfusionSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit>
    suspend fun updateDrugInfusionSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit>
    suspend fun loadFailedDrugInfusionIds(): Result<List<Uuid>>
    /**
     * As with monitor events, success always carries a drug infusion.
     */
    suspend fun loadDrugInfusion(entityId: Uuid): Result<DrugInfusionEntity>
}
