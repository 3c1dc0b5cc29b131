/*
 * Reads the response body as Unit, so the caller gets no value back.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

 suspend fun myFinishedReportRequestsUnitBody(response: HttpResponse): Unit = response.body()
