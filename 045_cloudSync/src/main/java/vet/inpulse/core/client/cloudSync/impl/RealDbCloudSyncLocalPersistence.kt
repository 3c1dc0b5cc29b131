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

/**
 * Local persistence for one SynchronizableType. Every call except saveElement delegates to a
 * shared helper, passing this repo and type. Rows are stamped with repo.orgId on save.
 */
class RealDbCloudSyncLocalPersistence<T : SynchronizableDTO>(
    val repo: SyncDBConnector,
    val type: SynchronizableType,
) : CloudSyncLocalPersistence<T> {
    /**
     * Dispatches on the runtime DTO class, not on the configured type. Record and record-data DTOs
     * go through nested whens, so each subtype has its own save call. Any DTO outside these
     * branches throws rather than returning a failed Result. On success the DTO's own id is
     * returned, whatever value the repo call produced.
     */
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

    /**
     * Stores a placeholder entity for a DTO that could not be fully saved, keeping the error text
     * so the id can be reported by loadDownloadFailedEntityIds.
     */
    override suspend fun saveEmptyElement(
        dto: T,
        error: String,
    ): Result<Unit> = saveEmptyEntity(
        repo = repo,
        type = type,
        dto = dto,
        error = error,
        orgId = repo.orgId
    )

    override suspend fun loadDownloadFailedEntityIds(): Result<List<String>> =
        loadDownloadFailedEntityIds(repo, type)

    /**
     * The id arrives as a string and is parsed with toUuid before the helper call. The same
     * applies to updateSyncTime, exists and each ignored id in loadElementsToBeUploaded.
     */
    override suspend fun updateSyncError(
        id: String,
        error: String,
        lastModified: Long
    ): Result<Unit> = updateSyncError(
        repo = repo,
        type = type,
        id = id.toUuid(),
        error = error,
        lastModified = lastModified
    )

    override suspend fun updateSyncTime(
        id: String,
        syncTime: Long
    ): Result<Unit> = updateSyncTime(
        repo = repo,
        type = type,
        id = id.toUuid(),
        syncTime = syncTime
    )

    /**
     * Returns null when the helper finds no server sync info for this type.
     */
    override suspend fun loadServerLastSyncInfo(): Result<ServerSyncInfo?> =
        loadMaxServerSyncInfo(repo, type)

    /**
     * limit caps the batch size. Ids in ignoredIds are excluded from the result.
     */
    override suspend fun loadElementsToBeUploaded(
        ignoredIds: Collection<String>,
        limit: Int
    ): Result<List<T>> = loadElementsToBeUpload(
        repo = repo,
        type = type,
        ignoredIds = ignoredIds.map { it.toUuid() },
        limit = limit
    )

    override suspend fun exists(id: String): Result<Boolean> = exists(
        repo = repo,
        type = type,
        id = id.toUuid()
    )
}
