/*
 * Decodes a response body into the Success case of ListMyInvitesToOrganizationsResponse, using the
 * client's installed content conversion.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.ListMyInvitesToOrganizationsResponse

internal suspend fun HttpResponse.getMyInvitesToJoinOrganizationSuccessBody(): ListMyInvitesToOrganizationsResponse.Success {
	return call.body<ListMyInvitesToOrganizationsResponse.Success>()
}
