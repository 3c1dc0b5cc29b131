/*
 * Receives the HTTP response body as Unit, so callers learn only that reading finished.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

public suspend fun createInviteToJoinTelemedicineCenterUnitBody(response: HttpResponse): Unit = response.body()
