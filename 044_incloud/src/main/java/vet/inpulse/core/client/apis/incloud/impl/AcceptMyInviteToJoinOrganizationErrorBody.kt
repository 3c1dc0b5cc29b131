/*
 * Decodes an HTTP response body as AcceptInviteToOrganizationError with Ktor's typed body(),
 * suspending until the payload has been read.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.AcceptInviteToOrganizationError

internal suspend fun HttpResponse.acceptMyInviteToJoinOrganizationErrorBody() =
    body<AcceptInviteToOrganizationError>()
