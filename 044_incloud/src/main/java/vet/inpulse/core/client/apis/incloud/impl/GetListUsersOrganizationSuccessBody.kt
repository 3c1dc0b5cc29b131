/*
 * Reads an HTTP response body and decodes it into the Success case of
 * GetOrganizationUsersResponse.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationUsersResponse

/**
 * Suspends until the body has been received.
 */
internal suspend fun HttpResponse.getListUsersOrganizationSuccessBody(): GetOrganizationUsersResponse.Success {
	return call.body<GetOrganizationUsersResponse.Success>()
}
