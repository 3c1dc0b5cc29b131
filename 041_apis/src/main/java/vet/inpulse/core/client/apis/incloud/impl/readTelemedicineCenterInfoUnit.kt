/*
 * Consumes the response body as Unit and returns nothing for the caller to use.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun readTelemedicineCenterInfoUnit(response: HttpResponse) {
    response.body<Unit>()
}
