package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.converters.toDbEntity
import vet.inpulse.core.client.cloudSync.impl.perEntity.FailedSyncElement
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

// ECG report request sync step: loads the locally stored failed requests and
// retries them, fetches the remote report requests from the server, and stores
// each one locally.
class SyncManagerImpl(val incloudApi: IncloudApi) : SyncManager, KoinComponent {

    /**
     * Runs in the caller's CoroutineScope so the retry fetches can be launched with async and run
     * concurrently. A database failure while loading stops the whole step, but a failure on a
     * single element is recorded in failedElements and the step still completes.
     */
    private suspend fun CoroutineScope.syncEcgRemoteRequests(repo: SyncDBConnector): SyncStep {
        // Обрабатываем ошибочные ECG report requests
        val requestsToRetryRes = repo.loadTelemedicineReportRequestsWithError()
        // If the retry list cannot be loaded, the step fails before any network call is made.
        requestsToRetryRes.exceptionOrNull()?.let { error ->
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                SyncErrorCause.DATABASE,
                error
            )
        }
        val requestsToRetry = requestsToRetryRes.getOrThrow()
        val retryErrors = requestsToRetry.map { localRequestWithError ->
            // Builds the failure entry for the retried request
            fun failedSyncElement(errorMsg: String) = FailedSyncElement(
                elementId = localRequestWithError.id.toString(),
                elementType = "EcgRemoteReportRequest",
                errorMessage = errorMsg
            )
            // Each retry resolves to a FailedSyncElement or null. Only the non-null results remain
            // after filterNotNull, so a request that succeeds adds nothing to retryErrors.
            async {
                val requestIncloud = incloudApi.getReportRequest(
                    organizationId = repo.orgId,
                    requestId = localRequestWithError.id
                )
                // When the fetch fails, nothing is written for this request. It keeps its stored
                // error and is retried again on the next run.
                requestIncloud.error?.let {
                    return@async failedSyncElement(it.message)
                }
                val request = requestIncloud.getOrThrow()
                val dbRequest = request.toDbEntity(repo.orgId)
                val errorSave = repo.saveTelemedicineReportRequest(dbRequest).exceptionOrNull()
                if (errorSave != null) {
                    return@async failedSyncElement(errorSave.message ?: "unknown error")
                }
                return@async null
            }
        }.awaitAll().filterNotNull()

        // Загружаем новые ECG report requests
        val lastReportRequestSyncTimeRes = repo.loadTelemedicineReportRequestMaxServerSyncTime()
        lastReportRequestSyncTimeRes.exceptionOrNull()?.let { error ->
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                SyncErrorCause.DATABASE,
                error
            )
        }
        // When the database holds no sync time yet, 0 is used, which asks the server for every
        // request since the Unix epoch.
        val lastReportRequestSyncTime = lastReportRequestSyncTimeRes.getOrThrow() ?: 0L

        val responseReportRequests = incloudApi.getReportRequestsFromOrganization(
            organizationId = repo.orgId,
            fromUnixMillis = lastReportRequestSyncTime
        )
        // Network and authorization errors are mapped to their own causes. Every other ApiError is
        // reported as UNKNOWN, and no throwable is attached.
        responseReportRequests.error?.let { error ->
            val syncErrorCause = when (error) {
                is ApiError.NetworkError -> SyncErrorCause.NETWORK
                is ApiError.Unauthorized -> SyncErrorCause.UNAUTHORIZED
                else -> SyncErrorCause.UNKNOWN
            }
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                syncErrorCause,
                null
            )
        }
        val reportRequests = responseReportRequests.getOrThrow()
        val newErrors = mutableListOf<FailedSyncElement>()
        for (reportRequest in reportRequests) {
            val dbReportRequest = reportRequest.toDbEntity(repo.orgId)
            val errorSave = repo.saveTelemedicineReportRequest(dbReportRequest).exceptionOrNull()

            // If the save fails, the error message is written onto the row, so that
            // loadTelemedicineReportRequestsWithError returns it on the next run and it is
            // retried.
            if (errorSave != null) {
                val errorMsg = errorSave.message ?: "unknown error"
                try {
                    // Try to fetch existing report request
                    val existingReportRequestRes = repo.loadTelemedicineReportRequest(reportRequest.id).getOrThrow()
                    
                    if (existingReportRequestRes != null) {
                        // Update existing report request with error message
                        repo.updateTelemedicineReportRequestSyncError(reportRequest.id, errorMsg).getOrThrow()
                    } else {
                        // Create new report request with error message
                        // First check if the ECG record exists
                        val recordExists = repo.loadRecord(reportRequest.ecgRecordInfo.id).getOrNull() != null
                        // The record id is only linked when the record is present locally.
                        // Otherwise it is stored as null.
                        val recordId = if (recordExists) reportRequest.ecgRecordInfo.id else null
                        
                        val emptyReportRequest = createEmptyTelemedicineReportRequest(
                            id = reportRequest.id,
                            ecgRecordId = recordId,
                            errorMsg = errorMsg,
                            orgId = repo.orgId
                        )
                        repo.saveTelemedicineReportRequest(emptyReportRequest).getOrThrow()
                    }
                    
                    newErrors += FailedSyncElement(
                        elementId = reportRequest.id.toString(),
                        elementType = "EcgRemoteReportRequest",
                        errorMessage = errorMsg
                    )
                } catch (e: Exception) {
                    // If we can't even save the error state, this is a serious issue
                    return SyncStep.Failed(
                        SyncStepType.ECG_REPORT_REQUEST,
                        SyncErrorCause.DATABASE,
                        IllegalStateException("Failed to save telemedicine report with error ${reportRequest.id}: ${e.message}. Original error: $errorMsg", e)
                    )
                }
            }
        }

        return SyncStep.Completed(
            type = SyncStepType.ECG_REPORT_REQUEST,
            classificatorsCount = 0,
            serverSyncTimesCount = reportRequests.size - newErrors.size + (requestsToRetry.size - retryErrors.size),
            failedElements = retryErrors + newErrors
        )
    }
}
