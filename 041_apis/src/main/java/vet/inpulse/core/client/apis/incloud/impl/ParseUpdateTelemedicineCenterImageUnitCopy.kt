/*
 * Reads the response body as Unit; being internal, any file in this module can call it.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun parseUpdateTelemedicineCenterImageError(response: HttpResponse) = response.body<Unit>()
