package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseResponse
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.ListMyInvitesToOrganizationsResponse
import vet.inpulse.core.client.apis.incloud.OrganizationReportEmailDTO
import vet.inpulse.core.client.apis.incloud.RemoveOrganizationReportEmailError

/**
 * Each call hands callApiParseResponse three lambdas: one to send the request, one to parse the
 * success body, and one to parse the error body.
 */
public class IncloudApiKtor : IncloudApi {

    override suspend fun getMyInvitesToJoinOrganization(): ApiResult2<ListMyInvitesToOrganizationsResponse.Success, Unit> {
        val url = apiUrl / "organizations/invites/list/"
        val response = callApiParseResponse(
            {
                client.prepareGet(url = url).execute()
            },
            {
                it.body<ListMyInvitesToOrganizationsResponse.Success>()
            },
            {
                // Failure carries no payload here; the error side is typed as Unit.
                it.body<Unit>()
            },
        )
        return response
    }

    override suspend fun addOrganizationReportEmail(
        organizationId: Uuid,
        email: String,
    ): ApiResult2<Unit, AddOrganizationReportEmailError> {
        // The organization id goes into the path through the Uuid's string form.
        val url = apiUrl / "organizations/$organizationId/emails_report/add"
        // Bound to a local so the request block reads the address as `it`; in the two parsing
        // lambdas below, `it` is the response instead.
        val it = email
        val response = callApiParseResponse(
            {
                client.preparePost(url = url) {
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
                // Like add, the address travels as a JSON body, even on DELETE, rather than in the
                // URL.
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
                it.body<RemoveOrganizationReportEmailError>()
            },
        )
        return response
    }
}
