package vet.inpulse.core.client.apis.impl

import io.ktor.server.routing.RoutingContext
import vet.inpulse.core.client.apis.OidcNotAuthorizedException

class SignInHandler(private val server: TokenReceiverServer) {
    suspend operator fun invoke(context: RoutingContext) {
        // A refused or cancelled sign-in comes back with an error instead of a code; the waiting
        // flow gets it as OidcNotAuthorizedException.
        context.call.parameters["error"]?.let { error ->
            server.signInErrorCallback(OidcNotAuthorizedException(context.call.parameters["error_description"] ?: error))
            return server.signInCallbackCall(context.call)
        }
        // Otherwise each of the four query parameters is required; a missing one throws
        // NullPointerException before any callback runs.
        val state = context.call.parameters["state"]!!
        val sessionState = context.call.parameters["session_state"]!!
        val iss = context.call.parameters["iss"]!!
        val code = context.call.parameters["code"]!!
        val authCodeParams = AuthcodeParams(state, sessionState, iss, code)
        // The code is handed over before the browser gets its reply.
        server.signInCallback(authCodeParams)
        server.signInCallbackCall(context.call)
    }
}
