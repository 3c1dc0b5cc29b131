/*
 * Decodes the response body into the Success variant of GetTelemedicineCenterInfoResponse.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterInfoResponse

/**
 * Exceptions thrown by body() are not caught here and propagate to the caller.
 */
internal suspend fun readTelemedicineCenterInfo(response: HttpResponse): GetTelemedicineCenterInfoResponse.Success = response.body<GetTelemedicineCenterInfoResponse.Success>()
