/*
 * Reads a Ktor HTTP response body and deserializes it as RemoveInviteToTelemedicineCenterError,
 * suspending while the body is received.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveInviteToTelemedicineCenterError

private suspend fun parseRemoveMyInviteError(response: HttpResponse) = response.body<RemoveInviteToTelemedicineCenterError>()
