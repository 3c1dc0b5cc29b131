package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.get
import io.ktor.http.takeFrom
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.callApiParseBody
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.incloud.CanLinkOrganizationToTelemedicineCentralResponse
import vet.inpulse.core.client.apis.incloud.CheckCustomerInAsaasResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.LinkWithOtherTelemedicineCentralResult

/**
 * A concrete implementation of [IncloudApi] for Ktor.
 * This class handles making the actual HTTP requests to the backend using Ktor's [HttpClient].
 */
class IncloudApiKtor : IncloudApi {

    /**
     * Checks if an organization can be linked to a telemedicine central.
     *
     * @param organizationId The Uuid of the organization to check.
     * @return An [ApiResult2] indicating the success or failure of the request.
     */
    override suspend fun canLinkOrganizationToTelemedicineCentral(
        organizationId: Uuid,
    ): ApiResult2<CanLinkOrganizationToTelemedicineCentralResponse.Success, Unit> = callApiParseBody {
        // The error type is Unit, so a failed call carries no parsed error body.
        client.get { url.takeFrom(apiUrl / "organizations/$organizationId/can_link_to_telemedicine") }
    }

    /**
     * Unlike the telemedicine check, failures here parse into CheckCustomerInAsaasResponse.Error,
     * giving callers a typed error body.
     */
    override suspend fun checkCustomerInAssas(
        document: String
    ): ApiResult2<CheckCustomerInAsaasResponse.Success, CheckCustomerInAsaasResponse.Error> = callApiParseBody {
        // The document string, not an organization Uuid, fills the segment after organizations/,
        // sharing that prefix with the Uuid-based routes.
        client.get { url.takeFrom(apiUrl / "organizations/$document/check_asaas") }
    }

    override suspend fun linkWithOtherTelemedicineCentral(
        organizationId: Uuid,
        code: String
    ): ApiResult2<LinkWithOtherTelemedicineCentralResult.Success, LinkWithOtherTelemedicineCentralResult.Error> = callApiParseBody {
        // Both organizationId and code go into the URL path as segments; no request body is sent.
        client.get { url.takeFrom(apiUrl / "organizations/$organizationId/link_with_other_telemedicine_central/$code") }
    }
}
