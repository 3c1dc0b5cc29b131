package vet.inpulse.core.client.apis.incloud.impl

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.CreateCustomerAsaasDTO
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse
import vet.inpulse.core.client.apis.incloud.UnLinkTelemedicineCenterFromOrganizationResult

@StabilityInferred(parameters = 0)
class IncloudApiKtor : IncloudApi {

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun createAsaasAndLinkWithTelemedicineCentralInpulse(
        organizationId: Uuid,
        customerAsaasDTO: CreateCustomerAsaasDTO
    ): ApiResult2<
            Unit,
            OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse.Error
            > {
        // apiUrl and client are not members of this class; they resolve inside the
        // callApiParseBody block, whose result becomes the returned ApiResult2.
        return callApiParseBody {
            // Each Uuid is interpolated in its hyphenated text form as a path segment, and the /
            // operator from impl.div joins the path onto apiUrl.
            val url = apiUrl / "organizations/$organizationId/create_asaas_and_link_with_telemedicine_central_inpulse"
            val dto = customerAsaasDTO
            client.post(url) {
                // Declaring JSON before setBody lets Ktor content negotiation serialize the DTO as
                // JSON.
                contentType(ContentType.Application.Json)
                setBody(dto)
            }
        }
    }

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun unLinkTelemedicineCenterFromOrganization(
        organizationId: Uuid,
        groupId: Uuid,
    ): ApiResult2<
            Unit,
            UnLinkTelemedicineCenterFromOrganizationResult.Error
            > {
        // Both ids travel only in the path; this request sends no body.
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
        // The error type is Unit, so a failed call yields no parsed error details.
        return callApiParseBody {
            val url =
                apiUrl / "organizations/$organizationId/users/list"

            client.get(url)
        }
    }

}
