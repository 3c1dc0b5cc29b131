/*
 * Suspends while reading an HTTP response and decodes its body into CreateAsaasResponse.Error.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.CreateAsaasResponse

internal suspend inline fun createAsaasBodyError(
    response: HttpResponse,
): CreateAsaasResponse.Error =
    response.body()
