/*
 * Reads a Ktor response body as Unit, so no decoded value is returned.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend fun parseRemoveMyInviteUnit(response: HttpResponse) = response.body<Unit>()
