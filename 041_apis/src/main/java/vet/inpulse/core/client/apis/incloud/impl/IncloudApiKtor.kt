/*
 * Implements the IncloudApi interface as a Ktor HTTP client covering telemedicine centers,
 * organizations, report requests, invites, monthly reviews, report emails and payment-account
 * linking. At construction it copies the given HttpClient and adds redirects, timeouts, JSON
 * content negotiation, the shared default plugins and bearer authentication. Every method then
 * sends its request through that copy. Nearly all paths are joined onto the v2 base URL; only the
 * two exam-data methods use the v1 base. Each method hands a request lambda to callApiParseBody or
 * callApiParseResponse, and the result comes back as an ApiResult2 typed with that method's
 * success and error types.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.CreateAsaasResponse
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult
import vet.inpulse.core.client.apis.incloud.SetFavoriteDTO
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.log.LoggerInterface
import kotlinx.serialization.Serializable
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import io.ktor.client.request.delete
import io.ktor.client.request.parameter
import vet.inpulse.core.client.apis.incloud.RemoveCardiologistFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.ReportRequestStatus
import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType
import vet.inpulse.core.client.apis.incloud.AcceptInviteToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCenterPendingInvitesResponse
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterInfoResponse
import vet.inpulse.core.client.apis.incloud.OrganizationImageUrlDTO
import vet.inpulse.core.client.apis.incloud.RemoveInviteToTelemedicineCenterError
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCentersResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationsFromTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForUserCardiologistResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.CreateOrganizationDTO
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse
import vet.inpulse.core.client.apis.incloud.CanLinkOrganizationToTelemedicineCentralResponse
import vet.inpulse.core.client.apis.incloud.CheckCustomerInAsaasResponse
import vet.inpulse.core.client.apis.incloud.LinkWithOtherTelemedicineCentralResult
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse
import vet.inpulse.core.client.apis.incloud.OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse
import vet.inpulse.core.client.apis.incloud.UnLinkTelemedicineCenterFromOrganizationResult
import vet.inpulse.core.client.apis.incloud.EditUserPermissionInOrganizationError
import vet.inpulse.core.client.apis.incloud.GetOrganizationInvitesResponse
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationDTO
import vet.inpulse.core.client.apis.incloud.InviteUserToOrganizationError
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.AcceptInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveInviteToOrganizationError
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError
import io.ktor.client.call.body
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.ListMyInvitesToOrganizationsResponse
import vet.inpulse.core.client.apis.incloud.OrganizationReportEmailDTO
import vet.inpulse.core.client.apis.incloud.RemoveOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.GetOrganizationInfoResponse
import vet.inpulse.core.client.apis.incloud.ListOrganizationReportEmailsSuccess
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForOrganizationResponse
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import vet.inpulse.core.client.apis.impl.installDefaultPlugins
import vet.inpulse.core.client.apis.incloud.IncloudExamDataInfoApiV1DTO
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson

/**
 * Holds the configured client and the two base URLs. The constructor parameter client only serves
 * as the template for the copy made below, and every request goes through that copy. Apart from
 * the bearer tokens kept by the Auth plugin, which clearToken resets, the methods keep no state
 * between calls.
 */
public class IncloudApiKtor(
    client: HttpClient,
    internal val tokenRefresher: AccessTokenRefresher,
    baseUrl: Url,
) : IncloudApi {
    /**
     * Named Incloud-API, the same label that configureClient passes to installDefaultPlugins.
     */
    internal val logger: LoggerInterface = apiLogModule.getLogger("Incloud-API")

    /**
     * Base for the older v1 endpoints, built from baseUrl with the imported / operator. Only
     * getExamSamplingFromIncloudV1 and getExamInfoFromIncloudV1 read it.
     */
    private val legacyApiUrl: Url = baseUrl / "api/v1"

    /**
     * Base for every other endpoint. Each method joins a relative path onto it with /, for example
     * telemedicine_centers/{centerId}/info, where the Uuid is written in its standard text form.
     */
    public val apiUrl: Url = baseUrl / "api/v2"

    /**
     * Inside this initializer, client still means the constructor parameter; the property of the
     * same name is what gets assigned. config builds a new client from the parameter's settings
     * plus configureClient. The Auth callbacks capture this instance but only run when a request
     * needs tokens, which is after construction has finished.
     */
    public val client: HttpClient = client.config { configureClient(this@IncloudApiKtor) }

    /**
     * Telemedicine-center side of cancellation. It converts the chosen reason to its dbValue code
     * and hands the work to cancelReport, which cancelReportRequestFromOrganization also uses.
     */
    override suspend fun cancelReportRequestFromTelemedicineCenter(
        centerId: Uuid,
        reportRequestId: Uuid,
        cancelReason: TelemedicineReportRequestCancelReason,
        cancelComment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError> =
        cancelReport(
            url = apiUrl / "telemedicine_centers/$centerId/report_requests/$reportRequestId/cancel",
            cancelReason = cancelReason.dbValue,
            cancelComment = cancelComment,
        )

    override suspend fun sendReport(
        centerId: Uuid,
        report: IncloudSendReportDto,
    ): ApiResult2<Unit, IncloudSendReportError> {
        // The id is read from the DTO itself, so the path and the posted body always refer to the
        // same report request.
        val reportRequestId: Uuid = report.reportRequestId
        return callApiParseBody {
            val targetUrl = apiUrl / "telemedicine_centers/$centerId/report_requests/$reportRequestId/send_report"
            client.post {
                method = HttpMethod.Post
                url.takeFrom(targetUrl)
                contentType(ContentType.Application.Json)
                // setBody relies on the ContentNegotiation plugin installed in configureClient to
                // serialize the DTO as JSON, matching the content type set on the line before.
                setBody(report)
            }
        }
    }

    override suspend fun lockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> = callApiParseBody {
        // Locking is sent as a GET with no body. A failure is returned typed as
        // IncloudLockRemoteReportRequestError.
        val targetUrl = apiUrl / "telemedicine_centers/$centerId/report_requests/$reportRequestId/lock"
        client.get {
            method = HttpMethod.Get
            url.takeFrom(targetUrl)
        }
    }

    override suspend fun unlockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid,
        unlockReason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {

        return callApiParseBody {
            val url = apiUrl / "telemedicine_centers/${centerId}/report_requests/${reportRequestId}/unlock"
            client.post(url) {
                contentType(ContentType.Application.Json)
                // The reason travels in the JSON body as the unlockReason field of the private
                // UnlockRequestDTO declared at the end of this file.
                setBody(UnlockRequestDTO(unlockReason))
            }
        }

    }

    /**
     * Returns the center's cardiologists as a plain list. The error type is Unit, so a failure
     * carries no detail beyond the result itself.
     */
    override suspend fun getCardiologistsFromTelemedicineCenter(
        centerId: Uuid
    ): ApiResult2<List<IncloudCardiologistDTO>, Unit> {

        return callApiParseBody {
            val url = apiUrl / "telemedicine_centers/${centerId}/cardiologists"
            client.get(url)
        }

    }

    override suspend fun getPendingRecordsToBeReported(): ApiResult2<
            List<IncloudTelemedicineReportRequestDTO>,
            Unit> {

        return callApiParseBody {
            // No center id is sent. The caller is identified through the bearer header that the
            // Auth plugin attaches.
            val url = apiUrl / "telemedicine_centers/report_requests/pending"
            client.get(url)
        }
    }

    override suspend fun getMyFinishedReportRequests(
        since: Long?,
        until: Long?,
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> {
        return callApiParseBody {
            client.get(apiUrl / "telemedicine_centers/report_requests/finished") {
                // Ktor's parameter skips null values, so a null since or until leaves that bound
                // out of the query entirely rather than sending an empty value.
                parameter("since", since)
                parameter("until", until)
            }
        }
    }

    override suspend fun getAllReportRequestsFromTelemedicineCenter(
        centerId: Uuid,
        since: Long?,
        until: Long?,
        cardiologistId: Uuid?,
        requestStatus: List<ReportRequestStatus>?,
        offset: Int,
        limit: Int,
    ): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> {
        return callApiParseBody {
            // Paged listing: offset and limit are always sent, while each null filter is omitted.
            // Two statuses become request_status=X,Y, built from their toString values. An empty
            // list is non-null, so it still sends an empty request_status, unlike null, which
            // omits the key.
            client.get(apiUrl / "telemedicine_centers/$centerId/report_requests") {
                parameter("since", since)
                parameter("until", until)
                parameter("cardiologist_id", cardiologistId)
                // Statuses are sent as one comma-separated value
                parameter("request_status", requestStatus?.joinToString(","))
                parameter("offset", offset)
                parameter("limit", limit)
            }
        }
    }

    override suspend fun removeCardiologistFromTelemedicineCenter(
        telemedicineCenterId: Uuid,
        userId: Uuid,
    ): ApiResult2<Unit, RemoveCardiologistFromTelemedicineCenterError> {
        return callApiParseBody {
            // A DELETE with no body; the user id in the path selects the cardiologist to remove
            // from the center.
            client.delete(apiUrl / "telemedicine_centers/$telemedicineCenterId/cardiologists/$userId/remove")
        }
    }

    override suspend fun editUserPermissionInTelemedicineCenter(
        telemedicineCenterId: Uuid,
        userId: Uuid,
        permission: TelemedicineCenterUserPermissionType
    ): ApiResult2<Unit, EditUserPermissionInTelemedicineCenterError> =
        callApiParseBody {
            // The new permission is carried in the last path segment through permission.value, and
            // the change is requested with GET.
            client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/users/$userId/permission/${permission.value}")
        }

    override suspend fun getListPendingInvitesTelemedicineCenter(
        telemedicineCenterId: Uuid
    ): ApiResult2<GetTelemedicineCenterPendingInvitesResponse.Success, Unit> =
        callApiParseBody {
            // Lists the invites the center has sent. The reply decodes into the Success member of
            // GetTelemedicineCenterPendingInvitesResponse.
            client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites")
        }

    override suspend fun createInviteToJoinTelemedicineCenter(
        telemedicineCenterId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToTelemedicineCenterError> =
        callApiParseBody {
            // The body reuses InviteUserToOrganizationDTO, the same email wrapper that
            // createInviteToJoinOrganization posts.
            client.post(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites/send") {
                contentType(ContentType.Application.Json)
                setBody(InviteUserToOrganizationDTO(email))
            }
        }

  /**
   * Removes an invite issued by a center, addressed by both center and invite id. Compare
   * removeMyInviteToJoinTelemedicineCenter, which drops an invite addressed to the current user
   * and needs only the invite id.
   */
  override suspend fun removeInviteToJoinTelemedicineCenter(
    telemedicineCenterId: Uuid,
    inviteId: Uuid,
  ): ApiResult2<Unit, RemoveInviteFromTelemedicineCenterError>
  {
    return callApiParseBody {
      client.delete(apiUrl / "telemedicine_centers/$telemedicineCenterId/invites/$inviteId/remove")
    }
  }

  override suspend fun getMyInvitesToTelemedicineCenters(): ApiResult2<GetMyTelemedicineCenterPendingInvitesResponse.Success, Unit>
  {
    return callApiParseBody {
      // Lists invites addressed to the signed-in user; no center id is involved.
      client.get(apiUrl / "telemedicine_centers/invites")
    }
  }

  override suspend fun acceptInviteToJoinTelemedicineCenter(
    inviteId: Uuid,
  ): ApiResult2<Unit, AcceptInviteToTelemedicineCenterError>
  {
    return callApiParseBody {
      // A POST with no body; the invite id in the path alone identifies what is accepted.
      client.post(apiUrl / "telemedicine_centers/invites/$inviteId/accept")
    }
  }

    override suspend fun removeMyInviteToJoinTelemedicineCenter(
        inviteId: Uuid,
    ): ApiResult2<Unit, RemoveInviteToTelemedicineCenterError> = callApiParseBody {
        // Declines or drops an invite received by the current user, as opposed to
        // removeInviteToJoinTelemedicineCenter.
        client.delete(apiUrl / "telemedicine_centers/invites/$inviteId/remove")
    }

    override suspend fun getTelemedicineCenterInfo(
        telemedicineCenterId: Uuid,
    ): ApiResult2<GetTelemedicineCenterInfoResponse.Success, Unit> = callApiParseBody {
        client.get(apiUrl / "telemedicine_centers/$telemedicineCenterId/info")
    }

    override suspend fun updateTelemedicineCenterImage(
        telemedicineCenterId: Uuid,
        imageUrl: String?,
    ): ApiResult2<Unit, Unit> = callApiParseBody {
        client.post(apiUrl / "telemedicine_centers/$telemedicineCenterId/edit_image") {
            contentType(ContentType.Application.Json)
            // A null imageUrl is still posted, wrapped in OrganizationImageUrlDTO.
            // updateOrganizationImage sends the same DTO for organizations.
            setBody(OrganizationImageUrlDTO(imageUrl))
        }
    }

    public override suspend fun getMyTelemedicineCenters():
        ApiResult2<GetMyTelemedicineCentersResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/user") } },
        )

    /**
     * The parameter type is written as kotlin.uuid.Uuid, which is the same type as the imported
     * Uuid used elsewhere.
     */
    public override suspend fun getOrganizationsFromTelemedicineCenter(
        telemedicineCenterId: kotlin.uuid.Uuid,
    ): ApiResult2<GetOrganizationsFromTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/$telemedicineCenterId/organizations") } },
        )

    public override suspend fun getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: kotlin.uuid.Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody(
            call = { client.get { url.takeFrom(apiUrl / "telemedicine_centers/$centerId/reviews/per_organization/for_telemedicine_center/$year/$month") } },
        )

    override suspend fun createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        organizationId: Uuid?
    ): ApiResult2<
            Unit,
            CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
            > {
        // Same path as the matching get method, with /create appended. Like the other create calls
        // in this class, it is requested with GET.
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_organization/for_telemedicine_center/$year/$month/create"

        return callApiParseBody {
            client.get(url) {
                // The organization filter is optional
                if (organizationId != null) {
                    // The organization_id query parameter appears only when an id is given;
                    // otherwise the server receives no filter at all.
                    parameter("organization_id", organizationId)
                }
            }
        }
    }

    override suspend fun getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<
            GetTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.Success,
            Unit
            > {
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_cardiologist/for_telemedicine_center/$year/$month"

        return callApiParseBody {
            // Read side of the per-cardiologist reviews for the given month. The reply decodes
            // into the Success member of its response type.
            client.get(url)
        }
    }

    override suspend fun createTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
        cardiologistId: Uuid?
    ): ApiResult2<
            Unit,
            CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
            > {
        val url = apiUrl /
                "telemedicine_centers/$centerId/reviews/per_cardiologist/for_telemedicine_center/$year/$month/create"

        return callApiParseBody {
            client.get(url) {
                // The cardiologist filter is optional
                if (cardiologistId != null) {
                    // Mirrors the per-organization create call, with cardiologist_id as the
                    // optional filter.
                    parameter("cardiologist_id", cardiologistId)
                }
            }
        }
    }

    override suspend fun getTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid,
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse.Success, Unit> =
        callApiParseBody {
            client.get(
                url = apiUrl / "telemedicine_centers/$centerId/reviews/summary/for_telemedicine_center",
            ) {
                if (dateRef != null) {
                    // The date_ref value is year and month joined by a hyphen. For plain numbers
                    // such as 2024 and 3 it reads 2024-3, with no padding added here. A null
                    // dateRef sends no date_ref at all.
                    parameter("date_ref", "${dateRef.year}-${dateRef.month}")
                }
            }
        }

    override suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenter(
        centerId: Uuid,
        year: Int,
        month: Int,
    ): ApiResult2<Unit, Unit> =
        callApiParseBody {
            // Generates the monthly summary. Year and month go into the path here, not into a
            // date_ref query as in the matching get call.
            client.get(
                url = apiUrl / "telemedicine_centers/$centerId/reviews/summary/for_telemedicine_center/$year/$month/create",
            )
        }

    override suspend fun getTelemedicineCenterReviewsForUserCardiologist(
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterReviewsForUserCardiologistResponse.Success, Unit> =
        callApiParseBody {
            client.get(
                url = apiUrl / "telemedicine_centers/reviews/for_user_cardiologist",
            ) {
                if (dateRef != null) {
                    // Uses the same year-month form of date_ref as the summary call. The target is
                    // the signed-in cardiologist, so no center id is sent.
                    parameter("date_ref", "${dateRef.year}-${dateRef.month}")
                }
            }
        }

    override suspend fun createTelemedicineCenterReviewsForUserCardiologist(year: Int, month: Int): ApiResult2<Unit, Unit> {
        return callApiParseBody {
            // Generates the signed-in cardiologist's reviews for the given month; no body, and the
            // month is selected by the path alone.
            client.get(apiUrl / "telemedicine_centers/reviews/for_user_cardiologist/${year}/${month}/create")
        }
    }

    override suspend fun requestReport(orgId: Uuid, recordId: Uuid, telemedicineCenterId: Uuid, isUrgent: Boolean) : ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error> = callApiParseBody {
        client.post(apiUrl / "organizations/${orgId}/request_report") {
            // The DTO repeats orgId from the path and adds the record, the target center and the
            // urgency flag.
            val dto = RequestRemoteReportDTO(orgId, recordId, telemedicineCenterId, isUrgent)
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
    }

    /**
     * Organization-side cancellation always reports CANCELED_BY_REQUESTOR as its reason. The
     * caller chooses only the comment.
     */
    override suspend fun cancelReportRequestFromOrganization(organizationId: Uuid, reportRequestId: Uuid,
        cancelComment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError> = cancelReport(
        url = apiUrl / "organizations/${organizationId}/report_requests/${reportRequestId}/cancel",
        cancelReason = TelemedicineReportRequestCancelReason.CANCELED_BY_REQUESTOR.dbValue,
        cancelComment = cancelComment
    )

    /**
     * Получить список телемедицинских центров
     */
    override suspend fun getTelemedicineCentersFromOrganization(orgId: Uuid): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit> =
        callApiParseBody {
            client.get(apiUrl / "organizations/${orgId}/telemedicine_centers")
        }

	override suspend fun getReportRequestsFromOrganization(orgId: Uuid,
			since: Long?, until: Long?
		): ApiResult2<List<IncloudTelemedicineReportRequestDTO>, Unit> =
		callApiParseBody<List<IncloudTelemedicineReportRequestDTO>, Unit> {
		client.get(apiUrl / "organizations/$orgId/report_requests") {
		  parameter("since", since)
		  parameter("until", until)
		}
	  }

	override suspend fun getReportRequest(organizationId: Uuid,
			id: Uuid
		): ApiResult2<IncloudTelemedicineReportRequestDTO, Unit> =
		callApiParseBody<IncloudTelemedicineReportRequestDTO, Unit> {
		// Fetches one report request through the organization path, which ends in /get.
		client.get(apiUrl / "organizations/$organizationId/report_requests/$id/get")
	  }

	override suspend fun createOrganization(name: String, serialNumber: String): ApiResult2<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error> =
		callApiParseBody<CreateOrganizationResponse.Success, CreateOrganizationResponse.Error> {
		// Uses the singular organization/ prefix, as getOrganizationInfo and
		// updateOrganizationImage also do, while the other organization calls use organizations/.
		client.post(apiUrl / "organization/create") {
		  val dto = CreateOrganizationDTO(name, serialNumber)
		  contentType(ContentType.Application.Json)
		  setBody(dto)
		}
	  }

    /**
     * Checks if an organization can be linked to a telemedicine central.
     *
     * @param organizationId The Uuid of the organization to check.
     * @return An [ApiResult2] indicating the success or failure of the request.
     */
    override suspend fun canLinkOrganizationToTelemedicineCentral(
        organizationId: Uuid,
    ): ApiResult2<CanLinkOrganizationToTelemedicineCentralResponse.Success, Unit> = callApiParseBody {
        client.get { url.takeFrom(apiUrl / "organizations/$organizationId/can_link_to_telemedicine") }
    }

    override suspend fun checkCustomerInAssas(
        document: String
    ): ApiResult2<CheckCustomerInAsaasResponse.Success, CheckCustomerInAsaasResponse.Error> = callApiParseBody {
        // The document string is placed directly in the path segment after organizations/, where
        // other calls put an organization id.
        client.get { url.takeFrom(apiUrl / "organizations/$document/check_asaas") }
    }

    override suspend fun linkWithOtherTelemedicineCentral(
        organizationId: Uuid,
        code: String
    ): ApiResult2<LinkWithOtherTelemedicineCentralResult.Success, LinkWithOtherTelemedicineCentralResult.Error> = callApiParseBody {
        // The code is passed as the last path segment, not as a query parameter.
        client.get { url.takeFrom(apiUrl / "organizations/$organizationId/link_with_other_telemedicine_central/$code") }
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun createAsaasAndLinkWithTelemedicineCentralInpulse(
        organizationId: Uuid,
        customerAsaasDTO: CreateCustomerAsaasDTO
    ): ApiResult2<
            Unit,
            OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error
            > {
        // Posts the customer DTO unchanged as JSON. Success carries no data, and failures decode
        // into the Error member of the response type.
        return callApiParseBody {
            val url = apiUrl / "organizations/$organizationId/create_asaas_and_link_with_telemedicine_central_inpulse"
            val dto = customerAsaasDTO
            client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(dto)
            }
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun createAsaas(
        orgId: Uuid,
        customerAsaasDTO: CreateCustomerAsaasDTO,
    ): ApiResult2<Unit, CreateAsaasResponse.Error> = callApiParseResponse(
        {
            client.post(apiUrl / "organizations/$orgId/create_asaas") {
                contentType(ContentType.Application.Json)
                setBody(customerAsaasDTO)
            }
        },
        { createAsaasBodyUnit(it) },
        { createAsaasBodyError(it) },
    )

    override suspend fun linkTelemedicineCenter(
        orgId: Uuid,
        referralCode: String?,
    ): ApiResult2<LinkTelemedicineCenterResult.Success, LinkTelemedicineCenterResult.Error> = callApiParseResponse(
        { linkTelemedicineCenterRequest(referralCode, orgId) },
        { linkTelemedicineCenterBodySuccess(it) },
        { linkTelemedicineCenterBodyError(it) },
    )

    override suspend fun setReportRequestFavorite(
        reportRequestId: Uuid,
        isFavorite: Boolean,
    ): ApiResult2<Unit, Unit> = callApiParseResponse(
        {
            client.post(apiUrl / "telemedicine_centers/report_requests/$reportRequestId/favorite") {
                contentType(ContentType.Application.Json)
                setBody(SetFavoriteDTO(isFavorite))
            }
        },
        { it.parseReportRequestFavoriteUnitBody() },
        { it.parseReportRequestFavoriteErrorBody() },
    )

    override suspend fun unLinkTelemedicineCenterFromOrganization(
        organizationId: Uuid,
        groupId: Uuid,
    ): ApiResult2<
            Unit,
            UnLinkTelemedicineCenterFromOrganizationResult.Error
            > {
        // Unlinking is requested with GET. groupId names the linked center as the last path
        // segment.
        return callApiParseBody {
            val url =
                apiUrl / "organizations/$organizationId/remove_link_telemedicine_center_from_organization/$groupId"

            client.get(url)
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun getListUsersOrganization(organizationId: Uuid): ApiResult2<
            GetOrganizationUsersResponse.Success,
            Unit
            > {
        return callApiParseBody {
            val url =
                apiUrl / "organizations/$organizationId/users/list"

            // Lists the organization's members; the error type is Unit.
            client.get(url)
        }
    }

    override suspend fun getListInvitesOrganization(
        organizationId: Uuid,
    ): ApiResult2<GetOrganizationInvitesResponse.Success, Unit> {
        return callApiParseBody {
            val apiUrlPath = apiUrl / "organizations/$organizationId/invites/list"

            // takeFrom copies the whole prebuilt URL into the builder, and method is assigned GET
            // explicitly as well.
            client.get {
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Get
            }
        }
    }

    override suspend fun editUserPermissionInOrganization(
        organizationId: Uuid,
        userId: Uuid,
        permission: OrganizationUserPermissionType,
    ): ApiResult2<Unit, EditUserPermissionInOrganizationError> {
        return callApiParseBody {
            // The permission value forms the last path segment, after the user id, for example
            // .../edit_permission/{userId}/{permission.value}.
            val apiUrlPath =
                apiUrl / "organizations/$organizationId/users/edit_permission/$userId/${permission.value}"

            client.get {
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Get
            }
        }
    }

    override suspend fun createInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, InviteUserToOrganizationError> {
        return callApiParseBody {
            val apiUrlPath = apiUrl / "organizations/$organizationId/invites/create"

            // The invite email is posted as JSON inside InviteUserToOrganizationDTO, the same
            // wrapper used for telemedicine-center invites.
            client.post {
                url.takeFrom(apiUrlPath)
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                setBody(
                    InviteUserToOrganizationDTO(
                        email = email
                    )
                )
            }
        }
    }

    override suspend fun removeInviteToJoinOrganization(
        organizationId: Uuid,
        email: String
    ): ApiResult2<Unit, RemoveInviteFromOrganizationError> {
        // The email is interpolated directly into the path. The request is stored as a named
        // suspend lambda and then handed to callApiParseBody.
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/$organizationId/invite/remove/$email")
            }
        return callApiParseBody(response)
    }

    override suspend fun removeUserFromOrganization(
        organizationId: Uuid,
        userId: Uuid
    ): ApiResult2<Unit, RemoveUserFromOrganizationError> {
        // Same named-lambda pattern as removeInviteToJoinOrganization, here addressing the member
        // by user id.
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/$organizationId/users/remove/$userId")
            }
        return callApiParseBody(response)
    }

    override suspend fun acceptMyInviteToJoinOrganization(
        inviteId: Uuid
    ): ApiResult2<Unit, AcceptInviteToOrganizationError> {
        // A POST with no body; the invite id at the end of the path selects the invite to accept.
        val response: suspend () -> HttpResponse =
            {
                client.post(apiUrl / "organizations/invites/accept/${inviteId}")
            }
        return callApiParseBody(response)
    }

    override suspend fun removeMyInviteToJoinOrganization(
        inviteId: Uuid
    ): ApiResult2<Unit, RemoveInviteToOrganizationError> {
        // Drops an invite addressed to the current user; only the invite id is needed.
        val response: suspend () -> HttpResponse =
            {
                client.delete(apiUrl / "organizations/invites/remove/$inviteId")
            }
        return callApiParseBody(response)
    }

    override suspend fun getMyInvitesToJoinOrganization(): ApiResult2<ListMyInvitesToOrganizationsResponse.Success, Unit> {
        // This path ends with a trailing slash, unlike the other list paths in this class.
        val url = apiUrl / "organizations/invites/list/"
        val response = callApiParseResponse(
            {
                // execute on the prepared statement returns the response with its body already
                // read, so the lambdas below can still call body on it.
                client.prepareGet(url = url).execute()
            },
            {
                it.body<ListMyInvitesToOrganizationsResponse.Success>()
            },
            {
                it.body<Unit>()
            },
        )
        return response
    }

    override suspend fun addOrganizationReportEmail(
        organizationId: Uuid,
        email: String,
    ): ApiResult2<Unit, AddOrganizationReportEmailError> {
        val url = apiUrl / "organizations/$organizationId/emails_report/add"
        val it = email
        val response = callApiParseResponse(
            {
                client.preparePost(url = url) {
                    contentType(type = ContentType.Application.Json)
                    // The email is wrapped in OrganizationReportEmailDTO and posted as JSON. The
                    // local it declared above is the email, and the DTO reads from it.
                    setBody(body = OrganizationReportEmailDTO(
                        email = it,
                    ))
                }.execute()
            },
            {
                it.body<Unit>()
            },
            {
                // On failure, the body itself is decoded as AddOrganizationReportEmailError.
                it.body<AddOrganizationReportEmailError>()
            },
        )
        return response
    }

    override suspend fun removeOrganizationReportEmail(
        organizationId: Uuid,
        email: String,
    ): ApiResult2<Unit, RemoveOrganizationReportEmailError> {
        val url = apiUrl / "organizations/$organizationId/emails_report/remove"
        val it = email
        val response = callApiParseResponse(
            {
                // A DELETE that carries a JSON body with the email. The address is not part of the
                // path, unlike removeInviteToJoinOrganization.
                client.prepareDelete(url = url) {
                    contentType(type = ContentType.Application.Json)
                    setBody(body = OrganizationReportEmailDTO(
                        email = it,
                    ))
                }.execute()
            },
            {
                it.body<Unit>()
            },
            {
                // On failure, the body itself is decoded as RemoveOrganizationReportEmailError.
                it.body<RemoveOrganizationReportEmailError>()
            },
        )
        return response
    }

    // MARK: Public Methods

    override
    suspend fun listOrganizationReportEmails(
        organizationId: Uuid
    ): ApiResult2<ListOrganizationReportEmailsSuccess, Unit> = callApiParseBody {
        // Lists the addresses registered through addOrganizationReportEmail for this organization.
        val requestUrl = apiUrl / "organizations/$organizationId/emails_report/list"
        client.get {
            url.takeFrom(requestUrl)
        }
    }

    override
    suspend fun getOrganizationInfo(
        organizationId: Uuid
    ): ApiResult2<GetOrganizationInfoResponse.Success, Unit> = callApiParseBody {
        // Uses the singular organization/ prefix, like createOrganization.
        val requestUrl = apiUrl / "organization/$organizationId/info"
        client.get {
            url.takeFrom(requestUrl)
        }
    }

    override
    suspend fun updateOrganizationImage(
        organizationId: Uuid,
        imageUrl: String?
    ): ApiResult2<Unit, Unit> = callApiParseBody {
        val requestUrl = apiUrl / "organization/$organizationId/edit_image"
        // The possibly null imageUrl is posted in the same OrganizationImageUrlDTO that
        // updateTelemedicineCenterImage sends.
        client.post {
            url.takeFrom(requestUrl)
            contentType(ContentType.Application.Json)
            setBody(
                OrganizationImageUrlDTO(
                    imageUrl
                )
            )
        }
    }

    override suspend fun getTelemedicineCenterReviewsForOrganization(
        organizationId: Uuid,
        dateRef: DateRef?,
    ): ApiResult2<GetTelemedicineCenterReviewsForOrganizationResponse.Success, Unit> = callApiParseBody {
        val url = apiUrl / "organizations/$organizationId/reviews/for_organization"
        client.get(url) {
            // let adds date_ref only when dateRef is non-null, in the same year-month form used by
            // the telemedicine-center review calls.
            dateRef?.let { parameter("date_ref", "${it.year}-${it.month}") }
        }
    }

    override suspend fun createTelemedicineCenterReviewsForOrganization(organizationId: Uuid, year: Int, month: Int): ApiResult2<Unit, Unit> {
        return callApiParseBody {
            // Generates the organization's reviews for the given month, following the GET /create
            // pattern of the other review generators.
            val url = apiUrl / "organizations/$organizationId/reviews/for_organization/$year/$month/create"
            client.get(url)
        }
    }

    /**
     * Clearing the provider's cached tokens makes the next request that needs them call loadTokens
     * again.
     */
    override fun clearToken() {
        // Only a single bearer provider is expected; anything else leaves the tokens untouched.
        client.authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
    }

    override suspend fun getExamSamplingFromIncloudV1(waveformId: Uuid, leadName: String): ApiResult2<FloatArray, Unit> {
        // The success lambda decodes the body into a FloatArray through the JSON plugin. The error
        // lambda is empty, so it yields Unit and a failure carries no detail.
        return callApiParseResponse({
            // Sampling data comes from the v1 base, addressed by waveform id and lead name as path
            // segments.
            val url = legacyApiUrl / "samplings/$waveformId/$leadName/retrieve"
            client.get(url)
        }, { response ->
            response.body<FloatArray>()
        }, {
        })
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun getExamInfoFromIncloudV1(recordId: Uuid): ApiResult2<IncloudExamDataInfoApiV1DTO, Unit> =
        callApiParseBody {
            val url = legacyApiUrl / "get_waveforms_from_exam"

            // Builds the request by hand and runs it as an HttpStatement on this client, so the
            // client's installed plugins still apply. The id is sent as the recordId query
            // parameter.
            val builder = HttpRequestBuilder().apply {
                this.url.takeFrom(url)
                parameter(key = "recordId", value = recordId)
                method = HttpMethod.Get
            }

            HttpStatement(builder, client).execute()
        }

    /**
     *
     * Cancel the report at [url].
     *
     * @param cancelReason cancel reason code
     * @param cancelComment cancel comment
     */
    private suspend fun cancelReport(
        url: Url,
        cancelReason: Int,
        cancelComment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> = callApiParseBody {
        // A POST with a JSON CancelRequestDTO. The two public cancel methods differ only in the
        // url and the reason code they pass.
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            this.url.takeFrom(url)
            contentType(ContentType.Application.Json)
            setBody(CancelRequestDTO(cancelReason = cancelReason, cancelComment = cancelComment))
        }

        // execute without a block reads the whole body before returning, so callApiParseBody can
        // still parse it afterwards.
        HttpStatement(builder, client).execute()
    }

    /**
     * Runs once, while the client copy is built in the client initializer. It receives the api
     * instance so that the Auth callbacks can reach its token functions later.
     */
    private fun HttpClientConfig<*>.configureClient(api: IncloudApiKtor) {
        followRedirects = true
        install(HttpTimeout) {
            // Each limit is 1000 * 30 = 30,000 ms, or 30 seconds. They apply to the whole request,
            // to connecting, and to the gap between socket packets.
            requestTimeoutMillis = 1000 * 30
            connectTimeoutMillis = 1000 * 30
            socketTimeoutMillis = 1000 * 30
        }
        install(ContentNegotiation) {
            // JSON settings come from the shared kotlinxSerializationJson extension, and every
            // setBody and body call in this class depends on them.
            kotlinxSerializationJson()
        }

        // Called after ContentNegotiation and before Auth, so JSON handling is installed before
        // the shared default plugins.
        installDefaultPlugins("Incloud-API")

        install(Auth) {
            bearer {
                // Ktor calls refreshTokens after an unauthorized response and loadTokens before
                // the first authenticated request. Both delegate to functions on the captured api
                // instance.
                refreshTokens { api.refreshBearerTokens(this) }
                loadTokens { api.loadBearerTokens() }
            }
        }
    }
}

// Request body sent when unlocking a telemedicine report request.
@Serializable
private data class UnlockRequestDTO(val unlockReason: String)
