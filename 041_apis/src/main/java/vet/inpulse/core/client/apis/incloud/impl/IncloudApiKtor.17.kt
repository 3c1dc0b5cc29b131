package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.GetOrganizationInfoResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.ListOrganizationReportEmailsSuccess
import vet.inpulse.core.client.apis.incloud.OrganizationImageUrlDTO

class IncloudApiKtor : IncloudApi {

    // MARK: Public Methods

    override
    suspend fun listOrganizationReportEmails(
        organizationId: Uuid
    ): ApiResult2<ListOrganizationReportEmailsSuccess, Unit> = callApiParseBody {
        // This path starts with plural "organizations", unlike the other two endpoints; keep each
        // path exactly as written.
        val requestUrl = apiUrl / "organizations/$organizationId/emails_report/list"
        client.get {
            // takeFrom replaces the request's whole URL with requestUrl.
            url.takeFrom(requestUrl)
        }
    }

    override
    suspend fun getOrganizationInfo(
        organizationId: Uuid
    ): ApiResult2<GetOrganizationInfoResponse.Success, Unit> = callApiParseBody {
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
        client.post {
            url.takeFrom(requestUrl)
            // The JSON content type is set before the body so the DTO is serialized as JSON rather
            // than sent as plain text.
            contentType(ContentType.Application.Json)
            // A null imageUrl is still sent inside the DTO; the request is not skipped.
            setBody(
                OrganizationImageUrlDTO(
                    imageUrl
                )
            )
        }
    }
}
