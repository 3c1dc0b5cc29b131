/*
 * Suspends while reading the HTTP response and decodes its body as
 * LinkTelemedicineCenterResult.Success; decoding failures propagate from body().
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult

internal suspend inline fun linkTelemedicineCenterBodySuccess(
    response: HttpResponse,
): LinkTelemedicineCenterResult.Success =
    response.body()
