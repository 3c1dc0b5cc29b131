/*
 * Reads an HTTP response through body() as Unit, so callers get no payload.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun parseRemoveUserFromOrganizationUnit(
    response: HttpResponse
): Unit =
    response.body()
