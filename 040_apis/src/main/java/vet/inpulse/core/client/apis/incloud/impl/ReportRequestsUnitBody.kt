/*
 * Reads the response as Unit, discarding its body instead of decoding a value.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun parseReportRequestsUnitBody(response: HttpResponse) {
    response.body<Unit>()
}
