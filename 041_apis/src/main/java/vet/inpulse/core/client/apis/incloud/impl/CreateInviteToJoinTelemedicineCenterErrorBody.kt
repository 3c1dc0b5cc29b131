/*
 * Suspends while decoding an HTTP response body into InviteUserToTelemedicineCenterError, the type
 * body() infers from the declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.InviteUserToTelemedicineCenterError

public suspend fun createInviteToJoinTelemedicineCenterErrorBody(response: HttpResponse): InviteUserToTelemedicineCenterError = response.body()
