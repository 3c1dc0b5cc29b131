/*
 * Deserializes a response body as reified type T through Ktor's body().
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend inline fun <reified T> HttpResponse.parseApiBody(): T {
    return this.body()
}
