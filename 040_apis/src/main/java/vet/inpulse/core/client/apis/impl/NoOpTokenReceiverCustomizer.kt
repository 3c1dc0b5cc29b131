/*
 * Token receiver customizer that adds no server configuration and answers both sign-in and
 * sign-out callbacks with status 200 and a plain message telling the user to close the tab.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall

internal object NoOpTokenReceiverCustomizer : TokenReceiverCustomizer {
    override fun configureServer(server: Application) = Unit

    override suspend fun signInCallbackCall(call: RoutingCall) {
        call.response.status(HttpStatusCode.OK)
        call.respond("You can close this tab now!")
    }

    override suspend fun signOutCallbackCall(call: RoutingCall) {
        call.response.status(HttpStatusCode.OK)
        call.respond("You can close this tab now!")
    }
}
