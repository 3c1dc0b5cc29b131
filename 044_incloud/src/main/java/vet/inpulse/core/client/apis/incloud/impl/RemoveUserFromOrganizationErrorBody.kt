/*
 * Decodes an HTTP response body into RemoveUserFromOrganizationError; body() infers that target
 * type from the declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveUserFromOrganizationError

internal suspend fun parseRemoveUserFromOrganizationError(
    response: HttpResponse
): RemoveUserFromOrganizationError =
    response.body()
