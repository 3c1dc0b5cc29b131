/*
 * Decodes an invite-removal error body, using the RemoveInvite error type despite the function's
 * name.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.RemoveInviteFromTelemedicineCenterError

/**
 * Suspends until the body is converted.
 */
internal suspend fun HttpResponse.parseRemoveInviteToJoinTelemedicineCenterError() =
    call.body<RemoveInviteFromTelemedicineCenterError>()
