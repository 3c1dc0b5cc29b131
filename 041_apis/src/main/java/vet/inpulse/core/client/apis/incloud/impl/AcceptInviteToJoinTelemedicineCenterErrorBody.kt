/*
 * Suspends while decoding an HTTP response body into AcceptInviteToTelemedicineCenterError, the
 * type body() infers from the declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.AcceptInviteToTelemedicineCenterError

public suspend fun acceptInviteToJoinTelemedicineCenterErrorBody(response: HttpResponse): AcceptInviteToTelemedicineCenterError = response.body()
