/*
 * Declares the suspending client contract for remote report requests, telemedicine centers,
 * organizations with their users, invites and report emails, and exam data. Each call returns an
 * ApiResult2 typed with a success value and an error value. Where the error type is Unit, a
 * failure carries no detail beyond the fact that it failed. Time windows are passed as epoch
 * milliseconds. clearToken is the only member that does not suspend.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * The opt-in is required because the signatures use Uuid and the default arguments call
 * Clock.System, and both are experimental in the standard library.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
interface IncloudApi {
    suspend fun lockReportRequest(centerId: Uuid, reportRequestId: Uuid): ApiResult2<Unit, IncloudLockRemoteReportRequestError>

    /**
     * Unlike the lock call, unlocking requires a free-text reason, and both address the request by
     * center id and request id.
     */
    suspend fun unlockReportRequest(centerId: Uuid, reportRequestId: Uuid, unlockReason: String,): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>

    suspend fun sendReport(centerId: Uuid, report: vet.inpulse.core.client.apis.incloud.IncloudSendReportDto): ApiResult2<Unit, IncloudSendReportError>

    /**
     * This center-side cancel takes an enum reason plus a comment. The organization-side cancel
     * further down takes only a comment. Both report failures as IncloudCancelReportRequestError.
     */
    suspend fun cancelReportRequestFromTelemedicineCenter(
        centerId: Uuid,
        reportRequestId: Uuid,
        cancelReason: TelemedicineReportRequestCancelReason,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError>

    suspend fun getCardiologistsFromTelemedicineCenter(centerId: Uuid): ApiResult2<List<IncloudCardiologistDTO>, Unit>
    suspend fun getPendingRecordsToBeReported(): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    /**
     * The default for since is evaluated on every call, not once. If now is 1,700,000,000,000 ms,
     * since becomes 1,700,000,000,000 − 1,209,600,000 (14 days) = 1,698,790,400,000. A null until
     * leaves the window open-ended. Overriding implementations inherit these defaults and cannot
     * redeclare them.
     */
    suspend fun getMyFinishedReportRequests(
        since: Long? = Clock.System.now().toEpochMilliseconds() - 14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    /**
     * This uses the same rolling 14-day default for since. cardiologistId and requestStatus
     * default to null, and offset and limit default to 0 and 100, so a caller who passes only
     * centerId gets at most 100 entries starting at offset 0.
     */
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
     * Unlike most calls here, both outcomes are typed response classes, so callers can read detail
     * from a failure.
     */
    suspend fun requestReport(
        orgId: Uuid,
        recordId: Uuid,
        telemedicineCenterId: Uuid,
        isUrgent: Boolean
    ): ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error>

    suspend fun cancelReportRequestFromOrganization(
        organizationId: Uuid,
        reportRequestId: Uuid,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError>

    suspend fun getTelemedicineCentersFromOrganization(orgId: Uuid): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit>

    /**
     * This uses the same per-call 14-day default window as the other list queries.
     */
    suspend fun getReportRequestsFromOrganization(
        orgId: Uuid,
        since: Long? = Clock.System.now().toEpochMilliseconds() - 14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    suspend fun getReportRequest(
        organizationId: Uuid,
        id: Uuid
    ): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit>

    suspend fun createOrganization(
        name: String,
        serialNumber: String
    ): ApiResult2<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error>

    suspend fun canLinkOrganizationToTelemedicineCentral(organizationId: Uuid): ApiResult2<CanLinkOrganizationToTelemedicineCentralResponse.Success, Unit>

    /**
     * The document string is passed as given, and the typed Error case reports lookup failures.
     */
    suspend fun checkCustomerInAssas(
        document: String
    ): ApiResult2<CheckCustomerInAsaasResponse.Success, CheckCustomerInAsaasResponse.Error>

    /**
     * This needs an organization id that exists already, for example one returned by
     * createOrganization.
     */
    suspend fun createAsaasAndLinkWithTelemedicineCentralInpulse(
        organizationId: Uuid,
        customerAsaasDTO: CreateCustomerAsaasDTO
    ): ApiResult2<Unit, OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error>

    suspend fun linkWithOtherTelemedicineCentral(
        organizationId: Uuid,
        code: String
    ): ApiResult2<LinkWithOtherTelemedicineCentralResult.Success, LinkWithOtherTelemedicineCentralResult.Error>

    suspend fun unLinkTelemedicineCenterFromOrganization(
        organizationId: Uuid,
        groupId: Uuid
    ): ApiResult2<Unit, UnLinkTelemedicineCenterFromOrganizationResult.Error>

    /**
     * The users arrive wrapped in GetOrganizationUsersResponse.Success rather than as a bare list.
     */
    suspend fun getListUsersOrganization(organizationId: Uuid): ApiResult2<GetOrganizationUsersResponse.Success, Unit>

    suspend fun getListInvitesOrganization(organizationId: Uuid): ApiResult2<GetOrganizationInvitesResponse.Success, Unit>

    /**
     * Invites are created and removed by email, while my-invite calls further down act on an
     * invite id.
     */
    suspend fun createInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToOrganizationError>

    suspend fun removeInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, RemoveInviteFromOrganizationError>

    suspend fun removeUserFromOrganization(
        organizationId: Uuid,
        userId: Uuid
    ): ApiResult2<Unit, RemoveUserFromOrganizationError>

    suspend fun editUserPermissionInOrganization(
        organizationId: Uuid,
        userId: Uuid,
        permission: OrganizationUserPermissionType
    ): ApiResult2<Unit, EditUserPermissionInOrganizationError>

    suspend fun getMyInvitesToJoinOrganization(): ApiResult2<ListMyInvitesToOrganizationsResponse.Success, Unit>

    suspend fun acceptMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, AcceptInviteToOrganizationError>

    suspend fun removeMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, RemoveInviteToOrganizationError>

    suspend fun addOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, AddOrganizationReportEmailError>

    suspend fun removeOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, RemoveOrganizationReportEmailError>

    suspend fun listOrganizationReportEmails(organizationId: Uuid): ApiResult2<ListOrganizationReportEmailsSuccess, Unit>

    suspend fun getOrganizationInfo(organizationId: Uuid): ApiResult2<GetOrganizationInfoResponse.Success, Unit>

    /**
     * imageUrl is nullable, and both outcome types are Unit, so the result only tells success from
     * failure.
     */
    suspend fun updateOrganizationImage(organizationId: Uuid, imageUrl: String?): ApiResult2<Unit, Unit>

    /**
     * Because this is not suspending, it can be called outside a coroutine.
     */
    fun clearToken()

    suspend fun getExamInfoFromIncloudV1(recordId: Uuid): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit>

    /**
     * Samples are selected by waveform id and lead name and returned as a FloatArray.
     */
    suspend fun getExamSamplingFromIncloudV1(waveformId: Uuid, leadName: String): ApiResult2<FloatArray, Unit>
}
