/*
 * Consumes an invite-removal response that carries no payload.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

/**
 * Returns Unit once the body is read.
 */
internal suspend fun HttpResponse.parseRemoveInviteToJoinTelemedicineCenterUnit() =
    call.body<Unit>()
