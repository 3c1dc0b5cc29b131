/*
 * Reads an HTTP response body as Unit, so the call returns no payload value.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.addOrganizationReportEmailUnitBody() =
    body<Unit>()
