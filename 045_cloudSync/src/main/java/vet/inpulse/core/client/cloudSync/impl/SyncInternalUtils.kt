/*
 * Runs one per-entity synchronization step. It maps the step type to a SynchronizableType and
 * builds a local persistence and a remote API for that type. It hands both to
 * CloudSyncClientService.clientSyncLogic and turns the result into a SyncStep. Step types without
 * a mapping fail early with cause UNKNOWN rather than throwing.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.impl.perEntity.CloudSyncClientService
import vet.inpulse.core.client.cloudSync.impl.perEntity.SyncEntitiesResult
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.model.SynchronizableType

/**
 * Nothing here ties T to stepType, so the caller's choice of T must match the entity that stepType
 * maps to.
 */
suspend fun <T : SynchronizableDTO> syncEntities(
    repo: SyncDBConnector,
    synchronizer: EntitiesSynchronizerApi,
    stepType: SyncStepType
): SyncStep {
    // An unmapped type returns a Failed step instead of throwing. For example, STATIC_DATA maps to
    // null and yields Failed(STATIC_DATA, UNKNOWN, IllegalArgumentException).
    val type = stepType.toSynchronizableTypeOrNull()
        ?: return SyncStep.Failed(
            stepType,
            SyncErrorCause.UNKNOWN,
            IllegalArgumentException("Type $stepType is not supported for synchronization")
        )
    val db = RealDbCloudSyncLocalPersistence<T>(repo, type)
    val api = DatasyncCloudSyncApi<T>(synchronizer, type, repo.orgId.toString())
    val service = CloudSyncClientService<T>(type.toString())
    service.clientSyncLogic(db, api).let { result ->
        when (result) {
            is SyncEntitiesResult.Success -> {
                // Counts and failed elements are copied straight across. A Success that still
                // carries failed elements becomes Completed, not Failed.
                return SyncStep.Completed(
                    stepType,
                    result.numSent,
                    result.numDownloaded,
                    result.failedElements
                )
            }

            is SyncEntitiesResult.Failed -> return SyncStep.Failed(
                stepType,
                result.cause,
                result.error
            )
        }
    }
}

/**
 * The when has no else branch, so a new SyncStepType value will not compile until it is mapped
 * here. The first eight values map to null, so syncEntities refuses them. Each remaining value
 * maps to the SynchronizableType of the same name.
 */
private fun SyncStepType.toSynchronizableTypeOrNull(): SynchronizableType? {
    return when (this) {
        SyncStepType.STATIC_DATA -> null
        SyncStepType.RECORD_DATA -> null
        SyncStepType.ECG_REPORT_REQUEST -> null
        SyncStepType.STREAM_DATA_CONSISTENCY -> null
        SyncStepType.STREAM_DATA_HEADERS -> null
        SyncStepType.STREAM_DATA -> null
        SyncStepType.PHRASE_BANK -> null
        SyncStepType.ECG_REPORT_ANALYSIS -> null
        SyncStepType.ESTABLISHMENT -> SynchronizableType.ESTABLISHMENT
        SyncStepType.VETERINARIAN -> SynchronizableType.VETERINARIAN
        SyncStepType.ECG_REPORT -> SynchronizableType.ECG_REPORT
        SyncStepType.ANESTHETIC_RECORD -> SynchronizableType.ANESTHETIC_RECORD
        SyncStepType.NIBP_RECORD -> SynchronizableType.NIBP_RECORD
        SyncStepType.ECG_RECORD -> SynchronizableType.ECG_RECORD
        SyncStepType.PATIENT -> SynchronizableType.PATIENT
        SyncStepType.OWNER -> SynchronizableType.OWNER
        SyncStepType.DRUG_INFUSION -> SynchronizableType.DRUG_INFUSION
        SyncStepType.MONITOR_EVENT -> SynchronizableType.MONITOR_EVENT
        SyncStepType.NIBP_RESULT -> SynchronizableType.NIBP_RESULT
    }
}
