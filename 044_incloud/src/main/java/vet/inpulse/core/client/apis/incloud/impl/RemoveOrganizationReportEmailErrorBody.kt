/*
 * Decodes an HTTP response body into RemoveOrganizationReportEmailError; body() infers that target
 * type from the declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveOrganizationReportEmailError

internal suspend fun parseRemoveOrganizationReportEmailError(
    response: HttpResponse
): RemoveOrganizationReportEmailError =
    response.body()
