/*
 * Reads a cancel-report response body as Unit, returning no content.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.cancelReportUnitBody(): Unit = call.body()
