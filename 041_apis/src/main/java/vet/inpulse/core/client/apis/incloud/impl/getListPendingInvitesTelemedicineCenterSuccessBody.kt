/*
 * Decodes the pending-invites listing for a telemedicine center into the Success case of its
 * response type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterPendingInvitesResponse

/**
 * Throws if the body cannot be converted to Success.
 */
suspend fun getListPendingInvitesTelemedicineCenterSuccessBody(response: HttpResponse): GetTelemedicineCenterPendingInvitesResponse.Success =
    response.body<GetTelemedicineCenterPendingInvitesResponse.Success>()
