/*
 * Reads an HTTP response body as Unit, so callers get no data back.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

internal suspend fun HttpResponse.readReviewsPerCardiologistUnitBody() {
    return body()
}
