/*
 * Decodes the HTTP response body into LinkTelemedicineCenterResult.Error, the type chosen by the
 * declared return type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult

internal suspend inline fun linkTelemedicineCenterBodyError(
    response: HttpResponse,
): LinkTelemedicineCenterResult.Error =
    response.body()
