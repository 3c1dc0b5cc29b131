/*
 * Provides cloud sync's local persistence for one SynchronizableType on top of SyncDBConnector.
 * Each RealDbCloudSyncLocalPersistence is bound to a single `type`. Most calls go to a top-level
 * extension that switches on that type and calls the matching per-table connector method. String
 * ids are parsed to Uuid on the way in, and Uuids go back to String on the way out. Saving
 * switches on the DTO's runtime class instead and converts it to database entities stamped with
 * the connector's orgId. Connector failures come back as failed Results, but an unsupported DTO
 * class throws.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.cloudSync.converters.toBaseRecordDbEntity
import vet.inpulse.core.client.cloudSync.converters.toDbEntity
import vet.inpulse.core.client.cloudSync.impl.perEntity.CloudSyncLocalPersistence
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordDTO
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO
import vet.inpulse.core.models.cloud.dto.NibpRecordDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.RecordDTO
import vet.inpulse.core.models.cloud.dto.RecordDataDTO
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO
import vet.inpulse.core.models.model.SynchronizableType
import vet.inpulse.shared.utils.toUuid
import kotlin.uuid.Uuid
import vet.inpulse.core.client.cloudSync.converters.toDTO
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.SynchronizableType.*

class RealDbCloudSyncLocalPersistence<T : SynchronizableDTO>(
    val repo: SyncDBConnector,
    val type: SynchronizableType,
) : CloudSyncLocalPersistence<T> {
    // Picks the branch by the DTO's runtime class, not by `type`, so a DTO is always stored in its
    // own table. Record DTOs write two pieces: a base record row that carries orgId, and a
    // kind-specific row built without it. The inner whens have no else, so they must cover every
    // subtype; a new record DTO class will not compile until it gets a branch. On success the
    // connector's value is dropped and the DTO's own id is returned.
    override suspend fun saveElement(dto: T): Result<String> = when (dto) {
        is EstablishmentDTO -> repo.saveEstablishment(dto.toDbEntity(repo.orgId))
        is OwnerDTO -> repo.saveOwner(dto.toDbEntity(repo.orgId))
        is PatientDTO -> repo.savePatient(dto.toDbEntity(repo.orgId))
        is VeterinarianDTO -> repo.saveVeterinarian(dto.toDbEntity(repo.orgId))
        is RecordDTO -> when (dto) {
            is AnestheticRecordDTO -> repo.saveAnestheticRecord(dto.toBaseRecordDbEntity(repo.orgId), dto.toDbEntity())
            is EcgRecordDTO -> repo.saveEcgRecord(dto.toBaseRecordDbEntity(repo.orgId), dto.toDbEntity())
            is NibpRecordDTO -> repo.saveNibpRecord(dto.toBaseRecordDbEntity(repo.orgId), dto.toDbEntity())
        }

        is EcgReportDTO -> repo.saveEcgReport(dto.toDbEntity(repo.orgId))
        is RecordDataDTO -> when (dto) {
            is DrugInfusionDTO -> repo.saveDrugInfusion(dto.toDbEntity(repo.orgId))
            is MonitorEventDTO -> repo.saveMonitorEvent(dto.toDbEntity(repo.orgId))
            is NibpResultDTO -> repo.saveNibpResult(dto.toDbEntity(repo.orgId))
        }

        else -> error("unsupported dto type: ${dto::class}")
    }.map { dto.id }

    // Routing here is by `type`, unlike saveElement. The helper builds a placeholder row from only
    // the DTO id, orgId and the error text.
    override suspend fun saveEmptyElement(
        dto: T,
        error: String,
    ): Result<Unit> = repo.saveEmptyEntity(
        type = type,
        dto = dto,
        error = error,
        orgId = repo.orgId
    )

    // The helper turns the connector's Uuid ids into strings, so callers can compare them with DTO
    // ids directly.
    override suspend fun loadDownloadFailedEntityIds(): Result<List<String>> =
        repo.loadDownloadFailedEntityIds(type)

    // The three record types share one update keyed only by id. This works because the id alone
    // identifies the row.
    override suspend fun updateSyncError(
        id: String,
        error: String,
        lastModified: Long
    ): Result<Unit> = repo.updateSyncError(
        type = type,
        id = id.toUuid(),
        error = error,
        lastModified = lastModified
    )

    // The id is parsed with toUuid before dispatch, so it must be in the textual form the
    // connector's Uuids use.
    override suspend fun updateSyncTime(
        id: String,
        syncTime: Long
    ): Result<Unit> = repo.updateSyncTime(
        type = type,
        id = id.toUuid(),
        syncTime = syncTime
    )

    // A successful Result holding null is passed on unchanged. Callers must handle the null case
    // themselves.
    override suspend fun loadServerLastSyncInfo(): Result<ServerSyncInfo?> =
        repo.loadMaxServerSyncInfo(type)

    // Ignored ids are parsed to Uuid and the Int limit is widened to Long before the query runs.
    // The elements come back cast to T without a runtime check.
    override suspend fun loadElementsToBeUploaded(
        ignoredIds: Collection<String>,
        limit: Int
    ): Result<List<T>> = repo.loadElementsToBeUpload(
        type = type,
        ignoredIds = ignoredIds.map { it.toUuid() },
        limit = limit.toLong()
    )

    // Only the presence of a row is reported, not its contents or its sync state.
    override suspend fun exists(id: String): Result<Boolean> = repo.exists(
        type = type,
        entityId = id.toUuid()
    )
}

/**
 * The when has no else, so a new SynchronizableType entry will not compile until each of these
 * helpers handles it. All three record kinds update through updateRecordSyncTime.
 */
internal suspend fun SyncDBConnector.updateSyncTime(type: SynchronizableType, id: Uuid, syncTime: Long) = when (type) {
    ESTABLISHMENT -> updateEstablishmentSyncTime(id, syncTime)
    VETERINARIAN -> updateVeterinarianSyncTime(id, syncTime)
    PATIENT -> updatePatientSyncTime(id, syncTime)
    OWNER -> updateOwnerSyncTime(id, syncTime)
    ANESTHETIC_RECORD, NIBP_RECORD, ECG_RECORD -> updateRecordSyncTime(id, syncTime)
    ECG_REPORT -> updateEcgReportSyncTime(id, syncTime)
    DRUG_INFUSION -> updateDrugInfusionSyncTime(id, syncTime)
    MONITOR_EVENT -> updateMonitorEventSyncTime(id, syncTime)
    NIBP_RESULT -> updateNibpResultsToBeUploaded(id, syncTime)
}

/**
 * Each branch turns a nullable load into a Boolean. For records the lookup ignores the record
 * kind. For example, asking about NIBP_RECORD with the id of an anesthetic record returns true.
 */
internal suspend fun SyncDBConnector.exists(type: SynchronizableType, entityId: Uuid): Result<Boolean> = when (type) {
    ESTABLISHMENT -> loadEstablishment(entityId).map { it != null }
    VETERINARIAN -> loadVeterinarian(entityId).map { it != null }
    PATIENT -> loadPatient(entityId).map { it != null }
    OWNER -> loadOwner(entityId).map { it != null }
    ANESTHETIC_RECORD, NIBP_RECORD, ECG_RECORD -> loadRecord(entityId).map { it != null }
    ECG_REPORT -> loadEcgReport(entityId).map { it != null }
    DRUG_INFUSION -> loadDrugInfusion(entityId).map { it != null }
    MONITOR_EVENT -> loadMonitorEvent(entityId).map { it != null }
    NIBP_RESULT -> loadNibpResult(entityId).map { it != null }
}

/**
 * Follows the same routing as updateSyncTime. Record kinds again share one update keyed by id.
 */
internal suspend fun SyncDBConnector.updateSyncError(type: SynchronizableType, id: Uuid, error: String, lastModified: Long) = when (type) {
    ESTABLISHMENT -> updateEstablishmentSyncError(id, error, lastModified)
    VETERINARIAN -> updateVeterinarianSyncError(id, error, lastModified)
    PATIENT -> updatePatientSyncError(id, error, lastModified)
    OWNER -> updateOwnerSyncError(id, error, lastModified)
    ANESTHETIC_RECORD, NIBP_RECORD, ECG_RECORD -> updateRecordSyncError(id, error, lastModified)
    ECG_REPORT -> updateEcgReportSyncError(id, error, lastModified)
    DRUG_INFUSION -> updateDrugInfusionSyncError(id, error, lastModified)
    MONITOR_EVENT -> updateMonitorEventSyncError(id, error, lastModified)
    NIBP_RESULT -> updateNibpResultSyncError(id, error, lastModified)
}

/**
 * The cast to T is erased at runtime. If T does not match `type`, no error appears here; a
 * ClassCastException surfaces only later, where the caller uses an element as T. Unlike the update
 * helpers, records are queried per kind here.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T : SynchronizableDTO> SyncDBConnector.loadElementsToBeUpload(type: SynchronizableType, ignoredIds: List<Uuid>, limit: Long): Result<List<T>> = when (type) {
    ESTABLISHMENT -> loadEstablishmentsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    VETERINARIAN -> loadVeterinariansToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    PATIENT -> loadPatientsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    OWNER -> loadOwnersToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    ANESTHETIC_RECORD -> loadAnestheticRecordsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    NIBP_RECORD -> loadNibpRecordsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    ECG_RECORD -> loadEcgRecordsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    ECG_REPORT -> loadEcgReportsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    DRUG_INFUSION -> loadDrugInfusionsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    MONITOR_EVENT -> loadMonitorEventsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
    NIBP_RESULT -> loadNibpResultsToBeUploaded(ignoredIds, limit).map { it.map { entity -> entity.toDTO() as T } }
}

/**
 * Records are queried per RecordType, so each record kind has its own maximum, separate from the
 * other two.
 */
suspend fun SyncDBConnector.loadMaxServerSyncInfo(type: SynchronizableType): Result<ServerSyncInfo?> = when(type) {
    ESTABLISHMENT -> loadEstablishmentMaxServerSyncInfo()
    VETERINARIAN -> loadVeterinarianMaxServerSyncInfo()
    PATIENT -> loadPatientMaxServerSyncInfo()
    OWNER -> loadOwnerMaxServerSyncInfo()
    ANESTHETIC_RECORD -> loadRecordMaxServerSyncInfo(RecordType.ANESTHETIC_RECORD)
    NIBP_RECORD -> loadRecordMaxServerSyncInfo(RecordType.NIBP_RECORD)
    ECG_RECORD -> loadRecordMaxServerSyncInfo(RecordType.ECG_RECORD)
    ECG_REPORT -> loadEcgReportMaxServerSyncInfo()
    DRUG_INFUSION -> loadDrugInfusionMaxServerSyncInfo()
    MONITOR_EVENT -> loadMonitorEventMaxServerSyncInfo()
    NIBP_RESULT -> loadNibpResultMaxServerSyncInfo()
}

/**
 * For child entities, the parent record is looked up first. If loadRecord succeeds but finds
 * nothing, takeIf yields null and the placeholder is saved without a parent link. For example, a
 * MONITOR_EVENT whose recordId is not stored is saved with a null record id. A failed lookup skips
 * the save entirely. mapCatching turns a save failure, thrown by getOrThrow, back into a failed
 * Result.
 */
internal suspend fun <T : SynchronizableDTO> SyncDBConnector.saveEmptyEntity(
    type: SynchronizableType,
    dto: T,
    error: String,
    orgId: Uuid,
): Result<Unit> {
    val entityId = dto.id.toUuid()
    // This cast runs outside mapCatching. A DTO that is not a RecordDataDTO therefore throws
    // ClassCastException out of the function instead of producing a failed Result.
    fun getRecordId(): Uuid = (dto as RecordDataDTO).recordId.toUuid()
    return when (type) {
        ESTABLISHMENT -> saveEstablishment(createEmptyEstablishment(entityId, orgId, error))
        VETERINARIAN -> saveVeterinarian(createEmptyVeterinarian(entityId, orgId, error))
        PATIENT -> savePatient(createEmptyPatient(entityId, orgId, error))
        OWNER -> saveOwner(createEmptyOwner(entityId, orgId, error))
        // Record placeholders are written only as a base record. No kind-specific row is created.
        ANESTHETIC_RECORD, NIBP_RECORD, ECG_RECORD -> saveBaseRecord(createEmptyRecord(entityId, orgId, error))
        ECG_REPORT -> {
            // For ECG reports, the parent record id comes from examId rather than recordId.
            val recordId = (dto as EcgReportDTO).examId.toUuid()
            loadRecord(recordId).map { it != null }.mapCatching { recordExists ->
                val entity = createEmptyEcgReport(entityId, recordId.takeIf { recordExists }, error, orgId)
                saveEcgReport(entity).getOrThrow()
            }
        }
        DRUG_INFUSION -> {
            val recordId = getRecordId()
            loadRecord(recordId).map { it != null }.mapCatching { recordExists ->
                val entity = createEmptyDrugInfusion(entityId, recordId.takeIf { recordExists }, error, orgId)
                saveDrugInfusion(entity).getOrThrow()
            }
        }
        MONITOR_EVENT -> {
            val recordId = getRecordId()
            loadRecord(recordId).map { it != null }.mapCatching { recordExists ->
                val entity = createEmptyMonitorEvent(entityId, recordId.takeIf { recordExists }, error, orgId)
                saveMonitorEvent(entity).getOrThrow()
            }
        }
        NIBP_RESULT -> {
            val recordId = getRecordId()
            loadRecord(recordId).map { it != null }.mapCatching { recordExists ->
                val entity = createEmptyNibpResult(entityId, recordId.takeIf { recordExists }, error, orgId)
                saveNibpResult(entity).getOrThrow()
            }
        }
    }
}

/**
 * Uses the same class-based dispatch as saveElement, but takes orgId as an argument instead of
 * reading repo.orgId.
 */
private suspend inline fun SyncDBConnector.saveDtoElement(dto: SynchronizableDTO, orgId: Uuid): Result<String> {
    val useCaseResult = when(dto) {
        is EstablishmentDTO -> saveEstablishment(dto.toDbEntity(orgId = orgId))
        is OwnerDTO -> saveOwner(dto.toDbEntity(orgId = orgId))
        is PatientDTO -> savePatient(dto.toDbEntity(orgId = orgId))
        is VeterinarianDTO -> saveVeterinarian(dto.toDbEntity(orgId = orgId))
        is RecordDTO -> when (dto) {
            is AnestheticRecordDTO -> saveAnestheticRecord(dto.toBaseRecordDbEntity(orgId), dto.toDbEntity())
            is EcgRecordDTO -> saveEcgRecord(dto.toBaseRecordDbEntity(orgId), dto.toDbEntity())
            is NibpRecordDTO -> saveNibpRecord(dto.toBaseRecordDbEntity(orgId), dto.toDbEntity())
        }
        is EcgReportDTO -> saveEcgReport(dto.toDbEntity(orgId = orgId))
        is RecordDataDTO -> when (dto) {
            is DrugInfusionDTO -> saveDrugInfusion(dto.toDbEntity(orgId = orgId))
            is MonitorEventDTO -> saveMonitorEvent(dto.toDbEntity(orgId = orgId))
            is NibpResultDTO -> saveNibpResult(dto.toDbEntity(orgId = orgId))
        }
        else -> error("unsupported dto type: ${dto::class}")
    }
    // The saved entity's result is replaced by the DTO's id, so success always echoes the input
    // id.
    return useCaseResult.map { dto.id }
}

/**
 * Records are filtered per RecordType. The final map converts each Uuid to its string form and
 * leaves a failed Result untouched.
 */
internal suspend fun SyncDBConnector.loadDownloadFailedEntityIds(type: SynchronizableType): Result<List<String>> = when (type) {
    ESTABLISHMENT -> loadFailedEstablishmentIds()
    VETERINARIAN -> loadFailedVeterinarianIds()
    PATIENT -> loadFailedPatientIds()
    OWNER -> loadFailedOwnerIds()
    ANESTHETIC_RECORD -> loadFailedRecordIds(RecordType.ANESTHETIC_RECORD)
    NIBP_RECORD -> loadFailedRecordIds(RecordType.NIBP_RECORD)
    ECG_RECORD -> loadFailedRecordIds(RecordType.ECG_RECORD)
    ECG_REPORT -> loadFailedEcgReportIds()
    DRUG_INFUSION -> loadFailedDrugInfusionIds()
    MONITOR_EVENT -> loadFailedMonitorEventIds()
    NIBP_RESULT -> loadFailedNibpResultIds()
}.map { it.map(Uuid::toString) }
