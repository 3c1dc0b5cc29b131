/*
 * Answers a Ktor route call with status 200 and a fixed plain-text message saying the browser tab
 * may be closed.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class CloseTabResponder {
    suspend operator fun invoke(context: RoutingContext) {
        context.call.response.status(HttpStatusCode.OK)
        context.call.respond("You can close this tab now!")
    }
}
