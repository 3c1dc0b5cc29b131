/*
 * Decodes an HTTP response body as AddOrganizationReportEmailError with Ktor's typed body(),
 * suspending until the payload has been read.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.AddOrganizationReportEmailError

internal suspend fun HttpResponse.addOrganizationReportEmailErrorBody() =
    body<AddOrganizationReportEmailError>()
