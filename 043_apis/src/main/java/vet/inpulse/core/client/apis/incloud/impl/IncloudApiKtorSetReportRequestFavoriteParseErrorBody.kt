/*
 * Reads a report request favorite error response as Unit, so no error details are kept.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.parseReportRequestFavoriteErrorBody() = body<Unit>()
