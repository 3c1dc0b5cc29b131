/*
 * Declares the client operations for remote telemedicine reporting, in two groups. An organization
 * reads exam data, picks a telemedicine center, requests a report, and lists or cancels its
 * requests. A telemedicine center lists, locks, unlocks and cancels requests and sends reports.
 * Every network call suspends and returns an ApiResult2 with one success type and one error type.
 * Calls without specific failures use Unit as the error type. clearToken is the only member that
 * does not suspend.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

interface IncloudApi {

    suspend fun getExamInfoFromIncloudV1(
        recordId: Uuid
    ): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit>

    /**
     * Returns one lead's samples, chosen by leadName, from the waveform identified by waveformId,
     * as a flat FloatArray.
     */
    suspend fun getExamSamplingFromIncloudV1(
        waveformId: Uuid,
        leadName: String
    ): ApiResult2<FloatArray, Unit>

    //------------------------------------------------------------------------------
    // Organization cardiologist Methods
    //------------------------------------------------------------------------------

    suspend fun getTelemedicineCentersFromOrganization(
        orgId: Uuid,
    ): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit>


    /**
     * Success and failure are both nested types of IncloudRequestRemoteReportResponse, unlike the
     * other calls, which use separate DTO or error types.
     */
    suspend fun requestReport(
        orgId: Uuid,
        recordId: Uuid,
        telemedicineCenterId: Uuid,
        isUrgent: Boolean
    ): ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error>

    suspend fun getReportRequest(
        organizationId: Uuid,
        id: Uuid
    ): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit>

    /**
     * The since default is worked out again at every call: it is the current epoch milliseconds
     * minus 14.days, which is 1,209,600,000 ms.
     */
    suspend fun getReportRequestsFromOrganization(
        orgId: Uuid,
        since: Long? = Clock.System.now().toEpochMilliseconds() - 14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    /**
     * Takes no cancel reason, unlike the center-side cancel, yet shares its error type, so
     * CancelReasonNotSpecified can appear here too.
     */
    suspend fun cancelReportRequestFromOrganization(
        organizationId: Uuid,
        reportRequestId: Uuid,
        cancelComment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError>


    //------------------------------------------------------------------------------
    // Telemedicine Center Methods
    //------------------------------------------------------------------------------

    suspend fun getAllReportRequestsFromTelemedicineCenter(
        centerId: Uuid,
        since: Long? = Clock.System.now().toEpochMilliseconds() - 14.days.inWholeMilliseconds,
        until: Long? = null,
        cardiologistId: Uuid? = null,
        requestStatus: List<ReportRequestStatus>? = null,
        offset: Int = 0,
        limit: Int = 100
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    /**
     * Uses the same 14-day since default as the organization listing and takes no center or
     * cardiologist id.
     */
    suspend fun getMyFinishedReportRequests(
        since: Long? = Clock.System.now().toEpochMilliseconds() - 14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    // This is for the cardiologist to get the records that are waiting for report
    suspend fun getPendingRecordsToBeReported(): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    suspend fun getCardiologistsFromTelemedicineCenter(
        centerId: Uuid
    ): ApiResult2<List<IncloudCardiologistDTO>, Unit>

    suspend fun cancelReportRequestFromTelemedicineCenter(
        centerId: Uuid,
        reportRequestId: Uuid,
        cancelReason: TelemedicineReportRequestCancelReason,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError>

    suspend fun sendReport(
        centerId: Uuid,
        report: IncloudSendReportDto
    ): ApiResult2<Unit, IncloudSendReportError>

    suspend fun unlockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid,
        unlockReason: String,
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>

    /**
     * Lock and unlock have their own error types; a lock held by another cardiologist shows up in
     * cancel calls as AlreadyLockedByAnotherCardiologist.
     */
    suspend fun lockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError>

    /**
     * A plain function, so it can be called outside a coroutine.
     */
    fun clearToken()
}
