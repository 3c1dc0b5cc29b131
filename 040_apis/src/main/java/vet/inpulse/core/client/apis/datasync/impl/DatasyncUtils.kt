/*
 * Routes generic sync calls to the type-specific endpoints of EntitiesSynchronizerApi, picked by a
 * SynchronizableType value. retrieveEntity fetches one entity by id. syncEntities first packs the
 * client's entities and the previous server sync state into one ApiSyncRequest, then hands that
 * request to the matching endpoint. Both functions cast the endpoint's result to the caller's T,
 * so the caller must choose T to be the DTO class that belongs to the given type; typed() does the
 * matching cast on the request going in.
 */
package vet.inpulse.core.client.apis.datasync.impl

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncRequest
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.model.SynchronizableType

/**
 * Fetches one entity of the given type from the organization orgId and returns the endpoint's
 * ApiResult2 unchanged apart from the cast.
 */
suspend fun <T : SynchronizableDTO> EntitiesSynchronizerApi.retrieveEntity(
    type: SynchronizableType,
    orgId: String,
    entityId: String
): ApiResult2<T, ApiException> {
    // The when is the return value, so it must cover every SynchronizableType constant; adding a
    // constant stops this file from compiling until a branch is added here and in syncEntities.
    return when (type) {
        // Generic erasure means this cast does not check T when it runs, so matching T to the type
        // is left to the caller.
        SynchronizableType.ESTABLISHMENT -> retrieveEstablishment(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.VETERINARIAN -> retrieveVeterinarian(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.PATIENT -> retrievePatient(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.OWNER -> retrieveOwner(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.ANESTHETIC_RECORD -> retrieveAnestheticRecord(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.NIBP_RECORD -> retrieveNibpRecord(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.ECG_RECORD -> retrieveEcgRecord(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.ECG_REPORT -> retrieveEcgReport(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.DRUG_INFUSION -> retrieveDrugInfusion(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.MONITOR_EVENT -> retrieveMonitorEvent(orgId, entityId) as ApiResult2<T, ApiException>
        SynchronizableType.NIBP_RESULT -> retrieveNibpResult(orgId, entityId) as ApiResult2<T, ApiException>
    }
}

/**
 * Runs one sync exchange for the given type, sending the client's local entities and the last
 * server sync state, capped by maxEntities, with idsToNotDownload carried in the request.
 */
suspend fun <T : SynchronizableDTO> EntitiesSynchronizerApi.syncEntities(
    type: SynchronizableType,
    orgId: String,
    clientList: List<T>,
    lastServerSync: ServerSyncInfo?,
    maxEntities: Int,
    idsToNotDownload: List<String>
): ApiResult2<ApiSyncResult<T>, ApiException> {
    // With no earlier sync, lastServerSync is null and both sync fields go out as null, e.g.
    // V1(clientList, null, null, maxEntities, idsToNotDownload).
    val syncRequest = ApiSyncRequest.V1(
        clientList,
        lastServerSync?.timestamp,
        lastServerSync?.idsMatchingTimestamp,
        maxEntities,
        idsToNotDownload
    )

    // Every branch reuses the single request built above, so each endpoint sees the same fields.
    return when (type) {
        // typed() takes its R from the parameter type that syncEstablishments expects, so no type
        // argument needs writing.
        SynchronizableType.ESTABLISHMENT -> syncEstablishments(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.VETERINARIAN -> syncVeterinarians(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.PATIENT -> syncPatients(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.OWNER -> syncOwners(orgId, syncRequest.typed()) as ApiResult2<ApiSyncResult<T>, ApiException>
        SynchronizableType.ANESTHETIC_RECORD -> syncAnestheticRecords(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.NIBP_RECORD -> syncNibpRecords(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.ECG_RECORD -> syncEcgRecords(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.ECG_REPORT -> syncEcgReports(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.DRUG_INFUSION -> syncDrugInfusions(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.MONITOR_EVENT -> syncMonitorEvents(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>

        SynchronizableType.NIBP_RESULT -> syncNibpResults(
            orgId,
            syncRequest.typed()
        ) as ApiResult2<ApiSyncResult<T>, ApiException>
    }
}

// The request is built once for any T; each endpoint takes it under its own DTO type.
@Suppress("UNCHECKED_CAST")
private fun <R> ApiSyncRequest<*>.typed(): ApiSyncRequest<R> = this as ApiSyncRequest<R>
