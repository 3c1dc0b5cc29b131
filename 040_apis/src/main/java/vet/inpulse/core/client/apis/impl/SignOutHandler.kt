/*
 * Handles a sign-out route by running the server's sign-out callback first, then passing the call
 * to its signOutCallbackCall.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.server.routing.RoutingContext

class SignOutHandler(private val server: TokenReceiverServer) {
    suspend operator fun invoke(context: RoutingContext) {
        server.signOutCallback()
        server.signOutCallbackCall(context.call)
    }
}
