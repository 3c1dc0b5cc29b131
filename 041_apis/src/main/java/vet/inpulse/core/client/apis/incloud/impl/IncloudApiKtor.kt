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
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.core.client.apis.incloud.IncloudSendReportError
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.log.LoggerInterface

/**
 * Every endpoint here sits under baseUrl/api/v2, scoped by center id and then report request id.
 */
public class IncloudApiKtor(
    client: HttpClient,
    private val tokenRefresher: AccessTokenRefresher,
    baseUrl: Url,
) : IncloudApi {
    private val logger: LoggerInterface = apiLogModule.getLogger("Incloud-API")

    private val legacyApiUrl: Url = baseUrl / "api/v1"

    public val apiUrl: Url = baseUrl / "api/v2"

    /**
     * Requests go through this configured copy; inside the class, `client` means this property,
     * not the constructor argument.
     */
    public val client: HttpClient = client.config { configClient() }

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
        // The request id in the path comes from the DTO itself, so the URL and the body always
        // name the same report request.
        val reportRequestId: Uuid = report.reportRequestId
        return callApiParseBody {
            val targetUrl = apiUrl / "telemedicine_centers/$centerId/report_requests/$reportRequestId/send_report"
            client.post {
                method = HttpMethod.Post
                url.takeFrom(targetUrl)
                // Declares the body as JSON; the report object is passed as-is to be serialized.
                contentType(ContentType.Application.Json)
                setBody(report)
            }
        }
    }

    override suspend fun lockReportRequest(
        centerId: Uuid,
        reportRequestId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> = callApiParseBody {
        val targetUrl = apiUrl / "telemedicine_centers/$centerId/report_requests/$reportRequestId/lock"
        client.get {
            method = HttpMethod.Get
            url.takeFrom(targetUrl)
        }
    }

}
