/*
 * Decodes an HTTP response body into GetMyTelemedicineCenterPendingInvitesResponse.Success.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCenterPendingInvitesResponse

/**
 * Suspends while the body is read, and conversion relies on the content converters installed in
 * the client.
 */
@Suppress("unused")
public suspend fun HttpResponse.parseMyInvitesToTelemedicineCentersSuccess():
        GetMyTelemedicineCenterPendingInvitesResponse.Success = body<GetMyTelemedicineCenterPendingInvitesResponse.Success>()
