/*
 * Decodes an HTTP response body into GetMyTelemedicineCentersResponse.Success, using the client's
 * configured conversion.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetMyTelemedicineCentersResponse

/**
 * Suspends until the body has been read and converted.
 */
@Suppress("unused")
public suspend fun HttpResponse.parseMyTelemedicineCentersSuccess(): GetMyTelemedicineCentersResponse.Success =
        body<GetMyTelemedicineCentersResponse.Success>()
