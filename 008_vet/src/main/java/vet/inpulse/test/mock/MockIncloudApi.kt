/*
 * Implements IncloudApi over in-memory data handed in by the caller: a mutable list of
 * telemedicine centers, a read-only map from center id to its cardiologists, and a mutable list of
 * report requests. Every implemented call goes through simulateResult, which first asks
 * errorProvider whether to fail and only otherwise runs the call's body, so a simulated failure
 * never changes any state. Report-request calls rewrite reportRequests in place, swapping an entry
 * for a modified copy at the same index, so a lock, send, cancel or favorite shows up in later
 * list and get calls. Timestamps written into requests come from the injected clock. Organization,
 * linking and billing calls keep no state and report success with fixed or empty payloads.
 */
package vet.inpulse.test.mock

import test.T

import vet.inpulse.app.telemedicineCenter.data.isFinished
import vet.inpulse.app.telemedicineCenter.data.isPending
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.AcceptInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.AcceptInviteToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.CanLinkOrganizationToTelemedicineCentralResponse
import vet.inpulse.core.client.apis.incloud.CheckCustomerInAsaasResponse
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInOrganizationError
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCentersResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationInfoResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationInvitesResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationsFromTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterInfoResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForOrganizationResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForUserCardiologistResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.IncloudExamDataInfoApiV1DTO
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationError
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.LinkWithOtherTelemedicineCentralResult
import vet.inpulse.core.client.apis.incloud.ListMyInvitesToOrganizationsResponse
import vet.inpulse.core.client.apis.incloud.ListOrganizationReportEmailsSuccess
import vet.inpulse.core.client.apis.incloud.OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import vet.inpulse.core.client.apis.incloud.RemoveCardiologistFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.RemoveInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.RemoveOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError
import vet.inpulse.core.client.apis.incloud.ReportRequestStatus
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType
import vet.inpulse.core.client.apis.incloud.UnLinkTelemedicineCenterFromOrganizationResult
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult
import vet.inpulse.core.client.apis.incloud.CreateAsaasResponse

/**
 * The class stores the caller's list references, not copies, so a test that keeps its own handle
 * on reportRequests or telemedicineCenters sees every add and replace made here. errorProvider is
 * a var, so a test can switch failures on or off between calls. cardiologists is read-only, so the
 * set of cardiologists per center is fixed for the object's lifetime.
 */
class MockIncloudApi(
    var errorProvider: () -> ApiError<*>?,
    val telemedicineCenters: MutableList<IncloudTelemedicineCenterDTO>,
    val cardiologists: Map<Uuid, List<IncloudCardiologistDTO>>,
    val reportRequests: MutableList<IncloudTelemedicineReportRequestDTO>,
    val clock: Clock,
) : IncloudApi {

    // Any non-null value from errorProvider makes the call fail with a generic simulated error
    fun <S, E> simulateResult(block: () -> ApiResult2<S, E>): ApiResult2<S, E> {
        // errorProvider is called once per API call and only its nullness matters; whatever error
        // it returns is dropped. A failing call always yields a null success value and an
        // OtherError with the same fixed message, never the endpoint's own error type E.
        if (errorProvider() != null) {
            return ApiResult2(null, ApiError.OtherError("Simulated failure for testing"))
        }
        // The body runs only on this path, so list mutations inside a block happen only when no
        // failure is being simulated.
        return block()
    }

    /**
     * orgId is not used to filter, so every center in telemedicineCenters is returned for any
     * organization.
     */
    override suspend fun getTelemedicineCentersFromOrganization(orgId: Uuid): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit> =
        simulateResult { ApiResult2(telemedicineCenters, null) }

    override suspend fun requestReport(
        orgId: Uuid,
        recordId: Uuid,
        telemedicineCenterId: Uuid,
        isUrgent: Boolean
    ): ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error> =
        simulateResult {
            // first throws NoSuchElementException when no center has this id; that happens before
            // the add, so reportRequests is left unchanged.
            val center = telemedicineCenters.first { it.id == telemedicineCenterId }
            val newReport = T.incloudTelemedicineReportRequestDTO(
                telemedicineCenter = center, ecgRecordInfoDTO = T.ecgRecordInfoDTO(id = recordId, organizationId = orgId)
            )
            // The new request is appended at the end, so later calls to
            // getReportRequestsFromOrganization and getAllReportRequestsFromTelemedicineCenter
            // include it.
            reportRequests.add(newReport)

            // The response reuses the stored request's id and record id, so a caller can pass that
            // id to getReportRequest, lockReportRequest or sendReport afterwards and hit the entry
            // just added.
            ApiResult2(
                IncloudRequestRemoteReportResponse.Success(
                    T.telemedicineReportRequested(
                        id = newReport.id,
                        recordId = newReport.ecgRecordInfo.id,
                        telemedicineCenter = center
                    )
                ), null
            )
        }

    override suspend fun getCardiologistsFromTelemedicineCenter(centerId: Uuid): ApiResult2<List<IncloudCardiologistDTO>, Unit> =
        simulateResult {
            // A center missing from the map yields an empty list rather than an error, unlike
            // lockReportRequest, which throws for the same id.
            ApiResult2(cardiologists[centerId] ?: emptyList(), null)
        }

    /**
     * The result is the whole reportRequests list whatever orgId, since or until are.
     */
    override suspend fun getReportRequestsFromOrganization(
        orgId: Uuid, since: Long?, until: Long?
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> = simulateResult { ApiResult2(reportRequests, null) }

    override suspend fun getReportRequest(
        organizationId: Uuid, id: Uuid
    ): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit> = simulateResult {
        // first throws NoSuchElementException when no request has this id; organizationId plays no
        // part in the lookup.
        ApiResult2(reportRequests.first { it.id == id }, null)
    }

    override suspend fun getPendingRecordsToBeReported(): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> =
        simulateResult {
            // filter builds a new list, so the caller gets the requests that count as pending at
            // the moment of the call.
            ApiResult2(reportRequests.filter { it.isPending }, null)
        }

    override suspend fun sendReport(
        centerId: Uuid, report: IncloudSendReportDto
    ): ApiResult2<Unit, IncloudSendReportError> = simulateResult {
        // indexOfFirst returns -1 for an unknown id, and the indexed read below then throws
        // IndexOutOfBoundsException before anything is written.
        val index = reportRequests.indexOfFirst { it.id == report.reportRequestId }
        // The replaced entry keeps every field not named in copy. reportDate is the clock's
        // current instant in epoch milliseconds, so a test clock fixed at 1 second past the epoch
        // stores 1000.
        when (report) {
            is IncloudSendReportDto.V1 -> reportRequests[index] = reportRequests[index].copy(
                isReported = true,
                reportUrl = report.pdfUrl,
                reportComment = report.comments,
                reportConclusion = report.conclusion,
                reportDate = clock.now().toEpochMilliseconds(),
                analysisUrl = report.analysisUrl
            )
        }
        ApiResult2(Unit, null)
    }

    override suspend fun lockReportRequest(
        centerId: Uuid, reportRequestId: Uuid
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> = simulateResult {
        val index = reportRequests.indexOfFirst { it.id == reportRequestId }
        // getValue throws NoSuchElementException when centerId is not a key of the map, and first
        // throws when that center's list is empty; both happen before the write. The lock always
        // goes to the first cardiologist listed for the center, whoever makes the call.
        val firstCardio = cardiologists.getValue(centerId).first()
        // Only the four cardiologist fields change. A later
        // getAllReportRequestsFromTelemedicineCenter call filtered by that cardiologist's id now
        // includes this request.
        reportRequests[index] = reportRequests[index].copy(
            cardiologistId = firstCardio.id,
            cardiologistName = firstCardio.name,
            cardiologistSignatureUrl = firstCardio.signatureUrl,
            cardiologistProfessionalRegistration = firstCardio.professionalRegistration,
        )
        ApiResult2(Unit, null)
    }

    override suspend fun unlockReportRequest(
        centerId: Uuid, reportRequestId: Uuid, unlockReason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> = simulateResult {
        // An unknown id gives -1 here and the indexed read throws before any write.
        val index = reportRequests.indexOfFirst { it.id == reportRequestId }
        // Nulling the same four fields that lockReportRequest sets returns the request to its
        // unlocked state. unlockReason is not stored anywhere.
        reportRequests[index] = reportRequests[index].copy(
            cardiologistId = null,
            cardiologistName = null,
            cardiologistSignatureUrl = null,
            cardiologistProfessionalRegistration = null,
        )
        ApiResult2(Unit, null)
    }

    override suspend fun cancelReportRequestFromOrganization(
        organizationId: Uuid, reportRequestId: Uuid, cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> = simulateResult {
        // An unknown id gives -1 here and the indexed read throws before any write.
        val index = reportRequests.indexOfFirst { it.id == reportRequestId }
        // cancelDate is taken from the injected clock in epoch milliseconds. isReported and the
        // report fields are left as they were.
        reportRequests[index] = reportRequests[index].copy(
            isCanceled = true, cancelComment = cancelComment, cancelDate = clock.now().toEpochMilliseconds()
        )
        ApiResult2(Unit, null)
    }

    override suspend fun cancelReportRequestFromTelemedicineCenter(
        centerId: Uuid,
        reportRequestId: Uuid,
        cancelReason: TelemedicineReportRequestCancelReason,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> = simulateResult {
        // An unknown id gives -1 here and the indexed read throws before any write.
        val index = reportRequests.indexOfFirst { it.id == reportRequestId }
        // This writes the same fields as cancelReportRequestFromOrganization, and cancelReason is
        // not recorded, so both cancel paths leave identical state.
        reportRequests[index] = reportRequests[index].copy(
            isCanceled = true, cancelComment = cancelComment, cancelDate = clock.now().toEpochMilliseconds()
        )
        ApiResult2(Unit, null)
    }

    override suspend fun getMyFinishedReportRequests(
        since: Long?, until: Long?
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> = simulateResult {
        // filter returns a new list holding only requests that count as finished at call time.
        ApiResult2(reportRequests.filter { it.isFinished }, null)
    }

    override suspend fun getAllReportRequestsFromTelemedicineCenter(
        centerId: Uuid,
        since: Long?,
        until: Long?,
        cardiologistId: Uuid?,
        requestStatus: List<ReportRequestStatus>?,
        offset: Int,
        limit: Int
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> = simulateResult {
        // toList takes a snapshot, so the filters below never touch the shared list, and later
        // changes to reportRequests do not alter a result already returned. Only cardiologistId
        // and requestStatus narrow the result.
        var results = reportRequests.toList()
        // With a non-null id, unlocked requests (null cardiologistId) are dropped along with those
        // locked by anyone else.
        if (cardiologistId != null) results = results.filter { it.cardiologistId == cardiologistId }
        // A null or empty status list applies no status filter, so every remaining request is
        // kept.
        if (!requestStatus.isNullOrEmpty()) {
            // A request is kept when it matches any of the listed statuses. For example,
            // [REQUESTED, CANCELED] keeps requests that are pending or canceled.
            results = results.filter { request ->
                requestStatus.any { status ->
                    when (status) {
                        ReportRequestStatus.REQUESTED -> request.isPending
                        ReportRequestStatus.CANCELED -> request.isCanceled
                        ReportRequestStatus.REPORTED -> request.isFinished
                    }
                }
            }
        }
        // Worked example: given three requests, one pending and locked by cardiologist A, one
        // finished by A, and one canceled, passing A with [REPORTED] keeps only the finished one.
        // Passing null with an empty list keeps all three.
        ApiResult2(results, null)
    }

    // --- Centros telemédicos ---
    override suspend fun getListPendingInvitesTelemedicineCenter(
        telemedicineCenterId: Uuid
    ): ApiResult2<GetTelemedicineCenterPendingInvitesResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createInviteToJoinTelemedicineCenter(
        telemedicineCenterId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun removeInviteToJoinTelemedicineCenter(
        telemedicineCenterId: Uuid,
        inviteId: Uuid
    ): ApiResult2<Unit, RemoveInviteFromTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun removeCardiologistFromTelemedicineCenter(
        telemedicineCenterId: Uuid, userId: Uuid
    ): ApiResult2<Unit, RemoveCardiologistFromTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun editUserPermissionInTelemedicineCenter(
        telemedicineCenterId: Uuid,
        userId: Uuid,
        permission: TelemedicineCenterUserPermissionType
    ): ApiResult2<Unit, EditUserPermissionInTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun getMyInvitesToTelemedicineCenters(): ApiResult2<GetMyTelemedicineCenterPendingInvitesResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun acceptInviteToJoinTelemedicineCenter(inviteId: Uuid): ApiResult2<Unit, AcceptInviteToTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun removeMyInviteToJoinTelemedicineCenter(inviteId: Uuid): ApiResult2<Unit, RemoveInviteToTelemedicineCenterError> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterInfo(telemedicineCenterId: Uuid): ApiResult2<GetTelemedicineCenterInfoResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun updateTelemedicineCenterImage(
        telemedicineCenterId: Uuid, imageUrl: String?
    ): ApiResult2<Unit, Unit> = simulateResult {
        // The image URL is not stored, so nothing later reflects the change.
        ApiResult2(Unit, null)
    }

    override suspend fun getOrganizationsFromTelemedicineCenter(telemedicineCenterId: Uuid): ApiResult2<GetOrganizationsFromTelemedicineCenterResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun getMyTelemedicineCenters(): ApiResult2<GetMyTelemedicineCentersResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: Uuid, year: Int, month: Int
    ): ApiResult2<GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        organizationId: Uuid?
    ): ApiResult2<Unit, CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid, year: Int, month: Int
    ): ApiResult2<GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        cardiologistId: Uuid?
    ): ApiResult2<Unit, CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid, dateRef: DateRef?
    ): ApiResult2<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid, year: Int, month: Int
    ): ApiResult2<Unit, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterReviewsForUserCardiologist(dateRef: DateRef?): ApiResult2<GetTelemedicineCenterReviewsForUserCardiologistResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createTelemedicineCenterReviewsForUserCardiologist(
        year: Int, month: Int
    ): ApiResult2<Unit, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun getExamInfoFromIncloudV1(recordId: Uuid): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit> =
        simulateResult {
            // Each call returns a freshly built value, and recordId plays no part in it.
            ApiResult2(T.incloudExamDataInfoApiV1DTO(), null)
        }

    override suspend fun getExamSamplingFromIncloudV1(
        waveformId: Uuid,
        leadName: String
    ): ApiResult2<FloatArray, Unit> =
        simulateResult {
            // Each of the 5000 samples is a uniform random float in [0, 1) scaled by i/1000, so
            // the amplitude grows along the array. Sample 0 is always 0, sample 2500 is below 2.5,
            // and sample 4999 is below 4.999. The values differ on every call because the default
            // Random is used.
            val fakeData = FloatArray(5000) { i -> Random.nextFloat() * (i / 1000f) }
            ApiResult2(fakeData, null)
        }

    /**
     * No token is held by this object, so there is nothing to clear.
     */
    override fun clearToken() {}

    override suspend fun canLinkOrganizationToTelemedicineCentral(organizationId: Uuid): ApiResult2<CanLinkOrganizationToTelemedicineCentralResponse.Success, Unit> = simulateResult {
        // The organization id plays no part in the response, so every organization gets the same
        // success shape.
        ApiResult2(CanLinkOrganizationToTelemedicineCentralResponse.Success(T.canLinkOrganizationToTelemedicineCentralDTO()), null)
    }

    override suspend fun checkCustomerInAssas(document: String): ApiResult2<CheckCustomerInAsaasResponse.Success, CheckCustomerInAsaasResponse.Error> = simulateResult {
        // The document string is not checked, so every lookup succeeds with a customer payload.
        ApiResult2(CheckCustomerInAsaasResponse.Success(T.asaasCustomerDTO()), null)
    }

    override suspend fun createAsaasAndLinkWithTelemedicineCentralInpulse(organizationId: Uuid, customerAsaasDTO: CreateCustomerAsaasDTO): ApiResult2<Unit, OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error> = simulateResult {
        // Nothing is recorded for the organization or the customer data; the call only reports
        // success.
        ApiResult2(Unit, null)
    }

    override suspend fun createAsaas(orgId: Uuid, customerAsaasDTO: CreateCustomerAsaasDTO): ApiResult2<Unit, CreateAsaasResponse.Error> = simulateResult {
        // Same as above: success with no stored state, whatever orgId or customer data is passed.
        ApiResult2(Unit, null)
    }

    /**
     * Always links successfully to the organization passed in; referralCode is not checked.
     */
    override suspend fun linkTelemedicineCenter(orgId: Uuid, referralCode: String?): ApiResult2<LinkTelemedicineCenterResult.Success, LinkTelemedicineCenterResult.Error> = simulateResult {
        ApiResult2(LinkTelemedicineCenterResult.Success(organizationId = orgId), null)
    }

    override suspend fun setReportRequestFavorite(reportRequestId: Uuid, isFavorite: Boolean): ApiResult2<Unit, Unit> = simulateResult {
        // An unknown id gives -1 here and the indexed read throws before any write. Only
        // isFavorite changes, so repeating a call with the same value leaves the request as it
        // was.
        val index = reportRequests.indexOfFirst { it.id == reportRequestId }
        reportRequests[index] = reportRequests[index].copy(isFavorite = isFavorite)
        ApiResult2(Unit, null)
    }

    override suspend fun createOrganization(name: String, serialNumber: String): ApiResult2<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error> = simulateResult {
        // The name and serialNumber arguments are not passed into the response.
        ApiResult2(CreateOrganizationResponse.Success(T.orgCreationDTO()), null)
    }

    override suspend fun linkWithOtherTelemedicineCentral(organizationId: Uuid, code: String): ApiResult2<LinkWithOtherTelemedicineCentralResult.Success, LinkWithOtherTelemedicineCentralResult.Error> = simulateResult {
        // The code is not checked, so every link attempt succeeds.
        ApiResult2(LinkWithOtherTelemedicineCentralResult.Success(T.linkWithOtherTelemedicineCentralDTO()), null)
    }

    override suspend fun unLinkTelemedicineCenterFromOrganization(organizationId: Uuid, groupId: Uuid): ApiResult2<Unit, UnLinkTelemedicineCenterFromOrganizationResult.Error> = simulateResult {
        // No link is removed from any list, so getTelemedicineCentersFromOrganization still
        // returns every center afterwards.
        ApiResult2(Unit, null)
    }

    override suspend fun getListUsersOrganization(organizationId: Uuid): ApiResult2<GetOrganizationUsersResponse.Success, Unit> = simulateResult {
        // The user list is always empty, even after invites are accepted or users are removed.
        ApiResult2(GetOrganizationUsersResponse.Success(emptyList()), null)
    }

    override suspend fun getListInvitesOrganization(organizationId: Uuid): ApiResult2<GetOrganizationInvitesResponse.Success, Unit> = simulateResult {
        ApiResult2(GetOrganizationInvitesResponse.Success(emptyList()), null)
    }

    override suspend fun createInviteToJoinOrganization(organizationId: Uuid, email: String): ApiResult2<Unit, InviteUserToOrganizationError> = simulateResult {
        // The invite is not recorded, so a later getListInvitesOrganization still returns an empty
        // list.
        ApiResult2(Unit, null)
    }

    override suspend fun removeInviteToJoinOrganization(organizationId: Uuid, email: String): ApiResult2<Unit, RemoveInviteFromOrganizationError> = simulateResult {
        ApiResult2(Unit, null)
    }

    override suspend fun removeUserFromOrganization(organizationId: Uuid, userId: Uuid): ApiResult2<Unit, RemoveUserFromOrganizationError> = simulateResult {
        // No user state is kept, so removal and permission edits succeed for any ids.
        ApiResult2(Unit, null)
    }

    override suspend fun editUserPermissionInOrganization(organizationId: Uuid, userId: Uuid, permission: OrganizationUserPermissionType): ApiResult2<Unit, EditUserPermissionInOrganizationError> = simulateResult {
        ApiResult2(Unit, null)
    }

    override suspend fun getMyInvitesToJoinOrganization(): ApiResult2<ListMyInvitesToOrganizationsResponse.Success, Unit> = simulateResult {
        // Always empty, so acceptMyInviteToJoinOrganization and removeMyInviteToJoinOrganization
        // are never backed by a listed invite.
        ApiResult2(ListMyInvitesToOrganizationsResponse.Success(emptyList()), null)
    }

    override suspend fun acceptMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, AcceptInviteToOrganizationError> = simulateResult {
        ApiResult2(Unit, null)
    }

    override suspend fun removeMyInviteToJoinOrganization(inviteId: Uuid): ApiResult2<Unit, RemoveInviteToOrganizationError> = simulateResult {
        ApiResult2(Unit, null)
    }

    override suspend fun addOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, AddOrganizationReportEmailError> = simulateResult {
        // Emails are not stored, so listOrganizationReportEmails stays empty after adds and
        // removals.
        ApiResult2(Unit, null)
    }

    override suspend fun removeOrganizationReportEmail(organizationId: Uuid, email: String): ApiResult2<Unit, RemoveOrganizationReportEmailError> = simulateResult {
        ApiResult2(Unit, null)
    }

    override suspend fun listOrganizationReportEmails(organizationId: Uuid): ApiResult2<ListOrganizationReportEmailsSuccess, Unit> = simulateResult {
        // Always an empty list, matching the stateless add and remove calls above.
        ApiResult2(ListOrganizationReportEmailsSuccess(emptyList()), null)
    }

    override suspend fun getOrganizationInfo(organizationId: Uuid): ApiResult2<GetOrganizationInfoResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun updateOrganizationImage(organizationId: Uuid, imageUrl: String?): ApiResult2<Unit, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun getTelemedicineCenterReviewsForOrganization(
        organizationId: Uuid,
        dateRef: DateRef?
    ): ApiResult2<GetTelemedicineCenterReviewsForOrganizationResponse.Success, Unit> {
        TODO("Not yet implemented")
    }

    override suspend fun createTelemedicineCenterReviewsForOrganization(organizationId: Uuid, year: Int, month: Int): ApiResult2<Unit, Unit> {
        TODO("Not yet implemented")
    }
}
