/*
 * Consumes an HTTP response body as Unit, returning no decoded value.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend inline fun createAsaasBodyUnit(
    response: HttpResponse,
): Unit =
    response.body()
