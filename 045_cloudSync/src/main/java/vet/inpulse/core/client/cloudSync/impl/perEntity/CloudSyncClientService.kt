/*
 * Runs a client-side sync of one entity type against the cloud in two phases. First it downloads
 * again the entities whose earlier download failed, then it loops upload/download rounds until
 * neither side seems to have more to send. A per-call SyncResultBuilder holds the persistence, the
 * api and four sets that grow across both phases. The upload sets keep already handled entities
 * out of later rounds, and the failed-download ids are passed to the server as ids not to send. A
 * network, authorization, database or unexpected error ends the run with Failed; otherwise the
 * sets are counted into a Success.
 */
package vet.inpulse.core.client.cloudSync.impl.perEntity

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.RecordDTO
import vet.inpulse.core.models.cloud.dto.RecordDataDTO
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause
import vet.inpulse.core.client.cloudSync.syncLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * Builds a one-line log summary of a sync response; downloads, saved ids and rejections are
 * printed as sizes, while failedToSave is printed as the collection itself.
 */
fun <T> ApiSyncResult<T>.ref(): String = when (this) {
    is ApiSyncResult.V1 -> {
        buildString {
            append("ServerSyncTime: $syncTime. ")
            append("Downloaded: ${downloadList.size}. ")
            append("SavedSuccessfully: ${updateSyncTime.size}. ")
            append("Rejected: ${rejected.size}. ")
            append("Failed: $failedToSave. ")
        }
    }
}

/**
 * Gives a readable label for a DTO, stored in FailedSyncElement.ref. Named entities use their
 * name, records and ECG reports a local date-time, record data its type and id, and any other type
 * the fixed text "Other-Type".
 */
fun SynchronizableDTO.reference(): String =
    when (this) {
        is EstablishmentDTO -> name
        is OwnerDTO -> name
        is PatientDTO -> name
        is VeterinarianDTO -> name
        is RecordDTO -> buildString {
            // A record with a refCode gets the code, then " - ", then its start date-time; with a
            // null refCode the label is only the date-time.
            refCode?.let {
                append(it)
                append(" - ")
            }
            append(recordStart.toLocalDateTimeString())
        }

        is EcgReportDTO -> when (this) {
            is EcgReportDTO.V1 -> buildString {
                append("EcgReport ")
                append(reportDate.toLocalDateTimeString())
            }
        }

        is RecordDataDTO -> "${type()}-($id)"
        else -> "Other-Type"

    }

/**
 * Treats the Long as epoch milliseconds and formats it in the device's current default time zone,
 * so the same timestamp can give different labels on devices in different zones.
 */
@OptIn(ExperimentalTime::class)
private fun Long.toLocalDateTimeString(): String =
    Instant.fromEpochMilliseconds(this)
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .toString()

/**
 * maxElements is the upload batch size, the download limit sent to the server and the full-page
 * threshold that decides whether another round runs. The hooks are called only in the incremental
 * phase, so entities saved in the retry phase do not pass through onBeforeSave.
 */
public class CloudSyncClientService<T : SynchronizableDTO>(
    public val ref: String = "",
    private val maxElements: Int = 500,
    public var onBeforeUpdateSyncTime: (id: String) -> Unit = {},
    public var onBeforeSave: (dto: T) -> Unit = {},
) {

    // The logger name carries ref, so instances for different entity types log under separate
    // names.
    private val logger: LoggerInterface = syncLogModule.getLogger("CloudSyncClientService-$ref")

    // Per-run state. Because a new builder is made for each clientSyncLogic call, nothing carries
    // over between runs. FailedSyncElement is a data class, so the same id with two different
    // labels or messages stays as two set entries.
    private class SyncResultBuilder<T : SynchronizableDTO>(
        val db: CloudSyncLocalPersistence<T>,
        val api: CloudSyncApi<T>,
    ) {
        val successfulUploads: MutableSet<String> = mutableSetOf()
        val failedUploads: MutableSet<FailedSyncElement> = mutableSetOf()
        val successfulDownloads: MutableSet<String> = mutableSetOf()
        val failedDownloads: MutableSet<FailedSyncElement> = mutableSetOf()

        // The counts are distinct ids, not calls. Upload and download failures are merged into one
        // set, so identical entries from both collapse into one.
        fun buildSuccessResult() = SyncEntitiesResult.Success(
            successfulUploads.size,
            successfulDownloads.size,
            failedUploads + failedDownloads // Include all failures
        )
    }

    // Order matters: failures recorded in the retry phase go into failedDownloads, which the
    // incremental phase sends as ids the server must not return. On a Failed result, local changes
    // already written stay in place but no counts are returned.
    public suspend fun clientSyncLogic(
        db: CloudSyncLocalPersistence<T>,
        api: CloudSyncApi<T>,
    ): SyncEntitiesResult {
        val builder = SyncResultBuilder(db, api)
        logger.v { "starting sync logic" }

        // 1st: Retry downloads from previous failures
        retryDownloadingAllFailedElements(builder)?.let { return it }

        // 2nd: Incremental sync loop
        incrementalSync(builder)?.let { return it }

        return builder.buildSuccessResult()
    }

    // Returns null to let the sync go on, or Failed to stop it. A network or authorization error
    // ends the whole sync at once, leaving the remaining ids untried, and any thrown exception
    // becomes UNKNOWN.
    private suspend fun retryDownloadingAllFailedElements(
        builder: SyncResultBuilder<T>,
    ): SyncEntitiesResult.Failed? {
        try {
            // Retry all failed download entries
            val entityIdsToDownload = builder.db.loadDownloadFailedEntityIds().getOrElse {
                // getOrElse is inline, so this return leaves retryDownloadingAllFailedElements
                // directly.
                return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, it)
            }
            for (entityId in entityIdsToDownload) {
                logger.v { "Retrieving failed entity with id: $entityId" }
                val result = builder.api.retrieveEntity(entityId)
                // The success and error sides of the api result are handled separately, each only
                // when it is non-null.
                result.success?.let {
                    builder.db.saveElement(it).onSuccess { id ->
                        logger.v { "Entity saved with id: $id" }
                        // The id counted is the one in the returned DTO, not the requested
                        // entityId.
                        builder.successfulDownloads.add(it.id)
                    }.onFailure { error ->
                        val reason = error.message ?: "Unknown error"
                        logger.d { "Failed to save entity after downloading dto $it. Reason: $reason" }
                        // The Result of this update is not checked here, so a failed error update
                        // does not stop the retry loop, unlike the same call in incrementalSync.
                        builder.db.updateSyncError(entityId, reason, 0L)
                        builder.failedDownloads.add(FailedSyncElement(entityId, it.reference(), reason))
                    }
                }
                result.error?.let {
                    when (it) {
                        is ApiError.NetworkError -> return SyncEntitiesResult.Failed(SyncErrorCause.NETWORK, null)
                        ApiError.Unauthorized -> return SyncEntitiesResult.Failed(SyncErrorCause.UNAUTHORIZED, null)
                        else -> {
                            val errorText = "Failed to download entity id $entityId. Caused by: ${it.message}"
                            logger.d { errorText }
                            // No DTO arrived, so the service's own ref is used as the label.
                            builder.failedDownloads.add(FailedSyncElement(entityId, ref, errorText))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return SyncEntitiesResult.Failed(SyncErrorCause.UNKNOWN, e)
        }
        return null
    }

    // Each round reloads the last server sync info and loads up to maxElements pending uploads,
    // skipping ids handled earlier in this run. It then calls syncEntities and applies the
    // response in three steps: saving downloads, storing sync times, and recording upload errors.
    private suspend fun incrementalSync(builder: SyncResultBuilder<T>): SyncEntitiesResult.Failed? {
        try {
            do {
                // The return inside onFailure exits on error, so getOrThrow only unwraps a
                // success.
                val maxSyncTime = builder.db.loadServerLastSyncInfo().onFailure {
                    return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, it)
                }.getOrThrow()
                logger.v { "starting incremental sync. maxSyncTime: $maxSyncTime" }

                // Filter entities that haven't been processed yet
                val alreadyProcessedIds = builder.successfulUploads + builder.failedUploads.map { it.id }
                val entitiesToSync =
                    builder.db.loadElementsToBeUploaded(alreadyProcessedIds, maxElements).onFailure {
                        return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, it)
                    }.getOrThrow()
                logger.v { "calling api.syncEntities num elements to be uploaded: ${entitiesToSync.size}" }

                logger.t { "entities to be uploaded: ${entitiesToSync.map { "[id=${it.id},lastMod=${it.lastModified},syncTime=${it.serverSyncTime}, lasMod-syncTime=${it.lastModified.minus(it.serverSyncTime)}] " }}" }
                // Sending the failed-download ids keeps the server from resending entities that
                // cannot be saved locally. Otherwise they could fill every page and keep the loop
                // running.
                val apiResult = builder.api.syncEntities(
                    entitiesToSync,
                    maxSyncTime,
                    maxElements,
                    builder.failedDownloads.map { it.id },
                )

                // Api errors other than network and unauthorized are thrown by error() and turned
                // into UNKNOWN by the catch below.
                apiResult.error?.let {
                    when (it) {
                        is ApiError.NetworkError -> return SyncEntitiesResult.Failed(SyncErrorCause.NETWORK, null)
                        ApiError.Unauthorized -> return SyncEntitiesResult.Failed(SyncErrorCause.UNAUTHORIZED, null)
                        else -> error(it.message)
                    }
                }

                apiResult.getOrThrow().let { apiSyncResult ->
                    logger.v { "API sync result: ${apiSyncResult.ref()}" }
                    when (apiSyncResult) {
                        is ApiSyncResult.V1 -> {
                            // 1st: save downloaded entities
                            apiSyncResult.downloadList.forEach { downloadedDTO ->
                                onBeforeSave(downloadedDTO)
                                logger.v { "trying to save $downloadedDTO" }
                                // When the save fails, the row is marked with the error
                                // (lastModified 0) if it exists; otherwise an empty placeholder is
                                // stored with the error. A failed exists check counts as false. A
                                // database failure in either branch ends the run.
                                builder.db.saveElement(downloadedDTO).onFailure { error ->
                                    val reason = error.message ?: "Unknown error"
                                    val exists = builder.db.exists(downloadedDTO.id).getOrDefault(false)

                                    if (exists) {
                                        builder.db.updateSyncError(downloadedDTO.id, reason, 0L).onFailure { e ->
                                            return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, e)
                                        }
                                    } else {
                                        builder.db.saveEmptyElement(downloadedDTO, reason).onFailure { e ->
                                            return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, e)
                                        }
                                    }

                                    // Adding the entity here makes the next round's
                                    // idsToNotDownload include it.
                                    builder.failedDownloads.add(
                                        FailedSyncElement(
                                            downloadedDTO.id,
                                            downloadedDTO.reference(),
                                            reason,
                                        )
                                    )

                                    logger.v { "Failed to save $downloadedDTO. Reason: $reason. failedDownloads=${builder.failedDownloads.size}" }
                                }.onSuccess { id ->
                                    builder.successfulDownloads.add(downloadedDTO.id)
                                    logger.v { "Entity $id saved (lastModified: ${downloadedDTO.lastModified}). successfulDownloads=${builder.successfulDownloads.size}" }
                                }
                            }

                            // 2nd: update sync time of uploaded entities
                            apiSyncResult.updateSyncTime.forEach { (id, serverSyncTime) ->
                                onBeforeUpdateSyncTime(id)
                                // An id is counted as uploaded only after its sync time is stored,
                                // and this also keeps it out of the next round's batch.
                                builder.db.updateSyncTime(id, serverSyncTime).onFailure {
                                    return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, it)
                                }
                                builder.successfulUploads.add(id)
                                logger.v { "Updating sync time for entity=$id and syncTime=$serverSyncTime. successfulUploads=${builder.successfulUploads.size}" }
                            }

                            // 3rd: update sync status message
                            apiSyncResult.failedToSave.forEach { (uuid, errorMessage) ->
                                entitiesToSync.find { it.id == uuid }?.let { entity ->
                                    builder.db.updateSyncError(uuid, errorMessage, entity.lastModified).onFailure {
                                        return SyncEntitiesResult.Failed(SyncErrorCause.DATABASE, it)
                                    }
                                    builder.failedUploads.add(FailedSyncElement(uuid, entity.reference(), errorMessage))
                                    logger.v { "failed to upload entity. Updating server error message for entity with id ($uuid): $errorMessage. failedUploads=${builder.failedUploads.size}" }
                                } ?: run {
                                    // If the id was not in this round's batch, nothing is written
                                    // locally; the failure is only logged and recorded with the
                                    // service's ref as label.
                                    val error = IllegalStateException("Inconsistent state: entity with id $uuid not found in toBeUploaded")
                                    logger.e(error) { "Failed to update sync errorMsg for entity with id $uuid" }
                                    builder.failedUploads.add(FailedSyncElement(uuid, ref, errorMessage))
                                    logger.v { "failedUploads=${builder.failedUploads.size}" }
                                }
                            }

                            // Repeat sync logic until all the elements are processed
                            val hasAnyRejectedUploadEntity = apiSyncResult.rejected.isNotEmpty()
                            // A full page suggests more may remain. With maxElements 500, a
                            // download of 500 items triggers another round, while 499 does not
                            // unless another condition holds.
                            val shouldDownloadMoreEntities = apiSyncResult.downloadList.size >= maxElements
                            val shouldUploadMoreEntities = entitiesToSync.size >= maxElements
                            // Rejected uploads are not added to the processed sets, so the loop
                            // keeps going as long as each response contains rejections.
                            val shouldRepeat =
                                hasAnyRejectedUploadEntity || shouldDownloadMoreEntities || shouldUploadMoreEntities
                            logger.v {
                                "shouldRepeat? $shouldRepeat - hasAnyRejectedUploadEntity=$hasAnyRejectedUploadEntity " +
                                    "shouldDownloadMoreEntities=$shouldDownloadMoreEntities  " +
                                    "shouldUploadMoreEntities=$shouldUploadMoreEntities"
                            }
                            if (!shouldRepeat) {
                                // Leaves the do-while, so incrementalSync returns null and the
                                // caller builds the Success.
                                break
                            }
                        }
                    }
                }
            } while (true)
        } catch (e: Exception) {
            // Exceptions thrown by error() and getOrThrow above end up here and are reported as
            // UNKNOWN.
            return SyncEntitiesResult.Failed(SyncErrorCause.UNKNOWN, e)
        }
        return null
    }
}
