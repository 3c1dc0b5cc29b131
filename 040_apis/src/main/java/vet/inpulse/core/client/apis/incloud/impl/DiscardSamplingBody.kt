package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse

/** Ignores the response body. */
internal suspend fun HttpResponse.discardSamplingBody() {
}
