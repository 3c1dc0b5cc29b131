package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

internal class IncloudApiKtor(
    val apiUrl: Url,
) : IncloudApi {

    override suspend fun createTelemedicineCenterReviewsForUserCardiologist(year: Int, month: Int): ApiResult2<Unit, Unit> {
        return callApiParseBody {
            // Year and month go into the path as plain integers, so month 3 gives ".../3/create"
            // rather than ".../03/create".
            client.get(apiUrl / "telemedicine_centers/reviews/for_user_cardiologist/${year}/${month}/create")
        }
    }

    override suspend fun requestReport(orgId: Uuid, recordId: Uuid, telemedicineCenterId: Uuid, isUrgent: Boolean) : ApiResult2<IncloudRequestRemoteReportResponse.Success, IncloudRequestRemoteReportResponse.Error> = callApiParseBody {
        client.post(apiUrl / "organizations/${orgId}/request_report") {
            // orgId is sent twice, in the path and in the body.
            val dto = RequestRemoteReportDTO(orgId, recordId, telemedicineCenterId, isUrgent)
            // Declares JSON so the body serializer encodes the DTO as JSON.
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
    }

    /**
     * On this route the cancel reason is always the stored value of CANCELED_BY_REQUESTOR; callers
     * supply only the free-text comment.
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
}
