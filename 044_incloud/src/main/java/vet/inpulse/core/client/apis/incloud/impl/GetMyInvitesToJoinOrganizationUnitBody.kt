/*
 * Receives the invites response body as Unit, so the caller gets no decoded payload.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.getMyInvitesToJoinOrganizationUnitBody(): Unit {
	return call.body<Unit>()
}
