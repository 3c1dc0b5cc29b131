/*
 * Requests the body as Unit, so the caller receives no decoded data.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

 suspend fun reportRequestUnitBody(response: HttpResponse): Unit = response.body()
