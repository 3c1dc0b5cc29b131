/*
 * Decodes an HTTP response body into RemoveInviteToOrganizationError; body() infers that target
 * type from the declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveInviteToOrganizationError

internal suspend fun parseRemoveMyInviteToJoinOrganizationError(
    response: HttpResponse
): RemoveInviteToOrganizationError =
    response.body()
