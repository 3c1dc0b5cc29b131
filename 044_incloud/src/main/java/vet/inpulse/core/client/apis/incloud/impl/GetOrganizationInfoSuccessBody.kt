/*
 * Reads a response body and decodes it into the Success case of GetOrganizationInfoResponse.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationInfoResponse

/**
 * Suspends until the body has been received.
 */
internal suspend fun HttpResponse.getOrganizationInfoSuccessBody(): GetOrganizationInfoResponse.Success {
	return call.body<GetOrganizationInfoResponse.Success>()
}
