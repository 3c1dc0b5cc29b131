/*
 * Takes the response body as Unit, so nothing is decoded or returned.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun parseTelemedicineCentersUnitBody(response: HttpResponse) {
    response.body<Unit>()
}
