/*
 * Receives the response body as Unit, so no decoded content is returned to the caller.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun readOrganizationsFromTelemedicineCenterUnit(response: HttpResponse) {
    response.body<Unit>()
}
