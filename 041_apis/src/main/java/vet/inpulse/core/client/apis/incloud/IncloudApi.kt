/*
 * Declares the client-side contract for a remote service that handles telemedicine report
 * requests, telemedicine centers, and organizations with their users, invites, report emails and
 * monthly reviews. It also covers exam data read from a V1 endpoint. Every call except clearToken
 * is a suspend function returning ApiResult2, whose first type argument is the success payload and
 * whose second is the error payload. Unit fills either side when that side carries no data.
 * Several listing calls compute a default lower time bound fourteen days back, at call time.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

/**
 * Kotlin does not let an overriding function redeclare default values, so the defaults written
 * here are the ones every implementation receives when a caller omits an argument.
 */
interface IncloudApi {
    /**
     * Lock and unlock are a pair addressed by the same centerId and reportRequestId; unlocking
     * also carries a free-text reason, while locking carries none.
     */
    suspend fun lockReportRequest(centerId: Uuid, reportRequestId: Uuid): ApiResult2<Unit, IncloudLockRemoteReportRequestError>
    suspend fun unlockReportRequest(centerId: Uuid, reportRequestId: Uuid, unlockReason: String): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>
    suspend fun sendReport(centerId: Uuid, report: IncloudSendReportDto): ApiResult2<Unit, IncloudSendReportError>
    /**
     * Cancelling from the center side needs both a TelemedicineReportRequestCancelReason and a
     * comment, whereas the organization-side cancel takes only a comment; both report failure
     * through IncloudCancelReportRequestError.
     */
    suspend fun cancelReportRequestFromTelemedicineCenter(centerId: Uuid, reportRequestId: Uuid, cancelReason: TelemedicineReportRequestCancelReason, cancelComment: String): ApiResult2<Unit, IncloudCancelReportRequestError>
    suspend fun getCardiologistsFromTelemedicineCenter(centerId: Uuid): ApiResult2<List<IncloudCardiologistDTO>, Unit>

    /**
     * Takes no center or organization id, unlike the other report-request listings.
     */
    suspend fun getPendingRecordsToBeReported(): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>
    /**
     * The since default is evaluated on each call: with now at 1,700,000,000,000 ms, 14 days is
     * 1,209,600,000 ms, so since becomes 1,698,790,400,000. Passing null explicitly replaces that
     * bound with null rather than restoring the default, and until stays null unless given.
     */
    suspend fun getMyFinishedReportRequests(
        since: Long? = Clock.System.now().toEpochMilliseconds()-14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>
    /**
     * Shares the fourteen-day since default; cardiologistId and requestStatus default to null, and
     * offset 0 with limit 100 is used when the caller sets neither.
     */
    suspend fun getAllReportRequestsFromTelemedicineCenter(centerId: Uuid, since: Long? = Clock.System.now().toEpochMilliseconds()-14.days.inWholeMilliseconds, until: Long? = null, cardiologistId: Uuid? = null, requestStatus: List<ReportRequestStatus>? = null, offset: Int = 0, limit: Int = 100): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>

    /**
     * Center-side invites are created from an email address but removed by inviteId.
     */
    suspend fun getListPendingInvitesTelemedicineCenter(telemedicineCenterId: Uuid): ApiResult2<GetTelemedicineCenterPendingInvitesResponse.Success, Unit>
    suspend fun createInviteToJoinTelemedicineCenter(telemedicineCenterId: Uuid, email: String): ApiResult2<Unit, InviteUserToTelemedicineCenterError>
    suspend fun removeInviteToJoinTelemedicineCenter(telemedicineCenterId: Uuid, inviteId: Uuid): ApiResult2<Unit, RemoveInviteFromTelemedicineCenterError>

    /**
     * Both member operations identify the person by userId within the given center; permission
     * changes take a TelemedicineCenterUserPermissionType.
     */
    suspend fun removeCardiologistFromTelemedicineCenter(telemedicineCenterId: Uuid, userId: Uuid): ApiResult2<Unit, RemoveCardiologistFromTelemedicineCenterError>
    suspend fun editUserPermissionInTelemedicineCenter(telemedicineCenterId: Uuid, userId: Uuid, permission: TelemedicineCenterUserPermissionType): ApiResult2<Unit, EditUserPermissionInTelemedicineCenterError>

    /**
     * These three take no center id and identify an invite only by inviteId.
     */
    suspend fun getMyInvitesToTelemedicineCenters(): ApiResult2<GetMyTelemedicineCenterPendingInvitesResponse.Success, Unit>
    suspend fun acceptInviteToJoinTelemedicineCenter(inviteId: Uuid): ApiResult2<Unit, AcceptInviteToTelemedicineCenterError>
    suspend fun removeMyInviteToJoinTelemedicineCenter(inviteId: Uuid): ApiResult2<Unit, RemoveInviteToTelemedicineCenterError>

    suspend fun getTelemedicineCenterInfo(telemedicineCenterId: Uuid): ApiResult2<GetTelemedicineCenterInfoResponse.Success, Unit>
    /**
     * imageUrl is nullable and both result sides are Unit, so success or failure is the only
     * outcome a caller sees.
     */
    suspend fun updateTelemedicineCenterImage(telemedicineCenterId: Uuid, imageUrl: String?): ApiResult2<Unit, Unit>

    suspend fun getOrganizationsFromTelemedicineCenter(telemedicineCenterId: Uuid): ApiResult2<GetOrganizationsFromTelemedicineCenterResponse.Success, Unit>

    suspend fun getMyTelemedicineCenters(): ApiResult2<GetMyTelemedicineCentersResponse.Success, Unit>

    /**
     * Per-organization and per-cardiologist reviews are read and created for one year and month;
     * the create variants accept an optional organizationId or cardiologistId that defaults to
     * null and report failure through their own response types.
     */
    suspend fun getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(centerId: Uuid, year: Int, month: Int): ApiResult2<GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.Success, Unit>
    suspend fun createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(centerId: Uuid, year: Int, month: Int, organizationId: Uuid? = null): ApiResult2<Unit, CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse>
    suspend fun getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(centerId: Uuid, year: Int, month: Int): ApiResult2<GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.Success, Unit>
    suspend fun createTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(centerId: Uuid, year: Int, month: Int, cardiologistId: Uuid? = null): ApiResult2<Unit, CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse>
    /**
     * Summary and user-cardiologist reads take an optional DateRef instead of a year and month,
     * while their create counterparts still take year and month and return Unit on both sides.
     */
    suspend fun getTelemedicineCenterSummaryReviewsForTelemedicineCenter(centerId: Uuid, dateRef: DateRef? = null): ApiResult2<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse.Success, Unit>
    suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenter(centerId: Uuid, year: Int, month: Int): ApiResult2<Unit, Unit>
    suspend fun getTelemedicineCenterReviewsForUserCardiologist(dateRef: DateRef? = null): ApiResult2<GetTelemedicineCenterReviewsForUserCardiologistResponse.Success, Unit>
    suspend fun createTelemedicineCenterReviewsForUserCardiologist(year: Int, month: Int): ApiResult2<Unit, Unit>

    /**
     * Requests a remote report for one record of an organization from a chosen telemedicine
     * center; isUrgent has no default, so every caller decides urgency explicitly.
     */
    suspend fun requestReport(
        orgId: Uuid,
        recordId: Uuid,
        telemedicineCenterId: Uuid,
        isUrgent: Boolean
    ): ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error>

    /**
     * The organization-side cancel carries only a comment, with no cancel reason.
     */
    suspend fun cancelReportRequestFromOrganization(organizationId: Uuid, reportRequestId: Uuid, cancelComment: String): ApiResult2<Unit, IncloudCancelReportRequestError>

    suspend fun getTelemedicineCentersFromOrganization(orgId: Uuid): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit>
    /**
     * Uses the same fourteen-day since default as getMyFinishedReportRequests, evaluated per call.
     */
    suspend fun getReportRequestsFromOrganization(
        orgId: Uuid,
        since: Long? = Clock.System.now().toEpochMilliseconds()-14.days.inWholeMilliseconds,
        until: Long? = null
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit>
    /**
     * Fetches a single request, scoped by organizationId.
     */
    suspend fun getReportRequest(organizationId: Uuid, id: Uuid): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit>

    /**
     * Organization creation takes a name and a serial number and returns typed success and error
     * results.
     */
    suspend fun createOrganization(name: String, serialNumber: String): ApiResult2<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error>
    suspend fun canLinkOrganizationToTelemedicineCentral(organizationId: Uuid): ApiResult2<CanLinkOrganizationToTelemedicineCentralResponse.Success, Unit>

    /**
     * checkCustomerInAssas looks up by a document string alone, while both create calls below take
     * an organization id and a CreateCustomerAsaasDTO, each with its own error type.
     */
    suspend fun checkCustomerInAssas(document: String): ApiResult2<CheckCustomerInAsaasResponse.Success, CheckCustomerInAsaasResponse.Error>
    suspend fun createAsaasAndLinkWithTelemedicineCentralInpulse(organizationId: Uuid, customerAsaasDTO: CreateCustomerAsaasDTO): ApiResult2<Unit, OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error>
    suspend fun createAsaas(orgId: Uuid, customerAsaasDTO: CreateCustomerAsaasDTO): ApiResult2<Unit, CreateAsaasResponse.Error>
    /**
     * A null referralCode links the organization to the default telemedicine center.
     */
    suspend fun linkTelemedicineCenter(orgId: Uuid, referralCode: String?): ApiResult2<LinkTelemedicineCenterResult.Success, LinkTelemedicineCenterResult.Error>
    /**
     * Takes only the reportRequestId, with no organization or center scope.
     */
    suspend fun setReportRequestFavorite(reportRequestId: Uuid, isFavorite: Boolean): ApiResult2<Unit, Unit>

    /**
     * Linking to another center uses a code string, while unlinking names the center by groupId.
     */
    suspend fun linkWithOtherTelemedicineCentral(organizationId: Uuid, code: String): ApiResult2<LinkWithOtherTelemedicineCentralResult.Success, LinkWithOtherTelemedicineCentralResult.Error>
    suspend fun unLinkTelemedicineCenterFromOrganization(organizationId: Uuid, groupId: Uuid): ApiResult2<Unit, UnLinkTelemedicineCenterFromOrganizationResult.Error>

    suspend fun getListUsersOrganization(organizationId: Uuid): ApiResult2<GetOrganizationUsersResponse.Success, Unit>
    suspend fun getListInvitesOrganization(organizationId: Uuid): ApiResult2<GetOrganizationInvitesResponse.Success, Unit>
    /**
     * Unlike the center-side equivalent, removing an organization invite is keyed by email rather
     * than by inviteId.
     */
    suspend fun createInviteToJoinOrganization(organizationId: Uuid, email: String): ApiResult2<Unit, InviteUserToOrganizationError>
    suspend fun removeInviteToJoinOrganization(organizationId: Uuid, email: String): ApiResult2<Unit, RemoveInviteFromOrganizationError>

    /**
     * Members are addressed by userId; permission edits take an OrganizationUserPermissionType.
     */
    suspend fun removeUserFromOrganization(organizationId: Uuid, userId: Uuid): ApiResult2<Unit, RemoveUserFromOrganizationError>
    suspend fun editUserPermissionInOrganization(organizationId: Uuid, userId: Uuid, permission: OrganizationUserPermissionType): ApiResult2<Unit, EditUserPermissionInOrganizationError>

    /**
     * These act on invites addressed by inviteId alone, with no organization id.
     */
    suspend fun getMyInvitesToJoinOrganization(): ApiResult2<ListMyInvitesToOrganizationsResponse.Success, Unit>
    suspend fun acceptMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, AcceptInviteToOrganizationError>
    suspend fun removeMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, RemoveInviteToOrganizationError>

    /**
     * Report emails are added and removed by the address string itself; listing returns
     * ListOrganizationReportEmailsSuccess.
     */
    suspend fun addOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, AddOrganizationReportEmailError>
    suspend fun removeOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, RemoveOrganizationReportEmailError>
    suspend fun listOrganizationReportEmails(organizationId: Uuid): ApiResult2<ListOrganizationReportEmailsSuccess, Unit>
    suspend fun getOrganizationInfo(organizationId: Uuid): ApiResult2<GetOrganizationInfoResponse.Success, Unit>
    /**
     * Like updateTelemedicineCenterImage, this takes a nullable imageUrl and has Unit on both
     * result sides.
     */
    suspend fun updateOrganizationImage(organizationId: Uuid, imageUrl: String?): ApiResult2<Unit, Unit>

    /**
     * Follows the review pattern above: read with an optional DateRef, create by year and month.
     */
    suspend fun getTelemedicineCenterReviewsForOrganization(organizationId: Uuid, dateRef: DateRef? = null): ApiResult2<GetTelemedicineCenterReviewsForOrganizationResponse.Success, Unit>
    suspend fun createTelemedicineCenterReviewsForOrganization(organizationId: Uuid, year: Int, month: Int): ApiResult2<Unit, Unit>


    // Token management
    fun clearToken()


    // Exam data from the Incloud V1 API
    suspend fun getExamInfoFromIncloudV1(recordId: Uuid): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit>
    /**
     * Returns the samples of one named lead of a waveform as a FloatArray, keyed by waveformId
     * rather than the recordId used for exam info.
     */
    suspend fun getExamSamplingFromIncloudV1(waveformId: Uuid, leadName: String): ApiResult2<FloatArray, Unit>
}
