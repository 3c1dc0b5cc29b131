/*
 * Deserializes a response body into an ApiException without checking the response status first.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.shared.cloud.ApiException

private suspend fun HttpResponse.parseApiException(): ApiException {
    return this.body()
}
