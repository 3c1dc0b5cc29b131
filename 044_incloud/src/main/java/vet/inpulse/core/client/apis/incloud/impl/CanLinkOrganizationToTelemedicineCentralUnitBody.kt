/*
 * Reads an HTTP response body as Unit with Ktor's suspending body(), so no payload value is
 * returned.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.canLinkOrganizationToTelemedicineCentralUnitBody() =
    body<Unit>()
