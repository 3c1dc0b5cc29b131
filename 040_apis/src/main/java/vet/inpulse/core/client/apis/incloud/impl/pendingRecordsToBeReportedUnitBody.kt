/*
 * Asks Ktor for the body as Unit, so no data is returned.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

 suspend fun pendingRecordsToBeReportedUnitBody(response: HttpResponse): Unit = response.body()
