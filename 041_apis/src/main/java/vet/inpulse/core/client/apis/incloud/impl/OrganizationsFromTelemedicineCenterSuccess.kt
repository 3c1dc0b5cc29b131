/*
 * Decodes an HTTP response body into GetOrganizationsFromTelemedicineCenterResponse.Success.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetOrganizationsFromTelemedicineCenterResponse

/**
 * Suspends while the body is read, and conversion relies on the content converters installed in
 * the client.
 */
@Suppress("unused")
public suspend fun HttpResponse.parseOrganizationsFromTelemedicineCenterSuccess():
        GetOrganizationsFromTelemedicineCenterResponse.Success = body<GetOrganizationsFromTelemedicineCenterResponse.Success>()
