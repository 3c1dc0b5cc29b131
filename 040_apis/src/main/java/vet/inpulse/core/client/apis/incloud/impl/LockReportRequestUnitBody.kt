/*
 * Receives the response body as Unit, so it is discarded without decoding.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun parseLockReportRequestUnitBody(response: HttpResponse) {
    response.body<Unit>()
}
