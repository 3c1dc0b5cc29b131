/*
 * Reads a Ktor response body as Unit; the caller gets completion but no data.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend fun parseUpdateTelemedicineCenterImageUnit(response: HttpResponse) = response.body<Unit>()
