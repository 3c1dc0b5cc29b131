/*
 * Reads a response body as a String chat token.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend fun HttpResponse.parseChatToken(): String {
    return this.body()
}
