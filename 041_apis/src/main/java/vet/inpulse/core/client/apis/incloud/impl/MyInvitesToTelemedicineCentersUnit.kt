/*
 * Reads an HTTP response body as Unit, so callers get no payload back.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

@Suppress("unused")
public suspend fun HttpResponse.parseMyInvitesToTelemedicineCentersUnit() {
    body<Unit>()
}
