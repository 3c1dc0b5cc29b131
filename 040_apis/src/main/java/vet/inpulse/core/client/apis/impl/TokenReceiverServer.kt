/*
 * Runs a local HTTP server that receives browser redirects after sign-in and sign-out. The sign-in
 * route passes the server itself and the request context to SignInHandler. The sign-out route runs
 * signOutCallback and then the response lambda. Call start() to learn the bound port, and stop()
 * to shut the server down.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

class TokenReceiverServer(
    val configureServer: Application.() -> Unit = {},
    val signInCallback: suspend (AuthcodeParams) -> Unit = {},
    val signInErrorCallback: suspend (Throwable) -> Unit = {},
    val signOutCallback: suspend () -> Unit = {},
    val signInCallbackCall: suspend (RoutingCall) -> Unit = { call ->
        call.respond(HttpStatusCode.OK, "You can close this tab now!")
    },
    val signOutCallbackCall: suspend (RoutingCall) -> Unit = { call ->
        call.respond(HttpStatusCode.OK, "You can close this tab now!")
    },
) {
    // Port 0 lets the system pick a free port; start() reports the one actually bound.
    val server = embeddedServer(CIO, port = 0, module = {
        routing {
            get("/signIn/callback") {
                SignInHandler(this@TokenReceiverServer)(this)
            }
            get("/signOut/callback") {
                // The browser gets its reply only after this callback returns, and an exception
                // thrown here skips signOutCallbackCall.
                signOutCallback()
                signOutCallbackCall(call)
            }
            get("/{lang}/signin") {
                // Language-prefixed pages only answer 200 with an empty body.
                call.respond(HttpStatusCode.OK)
            }
            get("/{lang}/signout") {
                call.respond(HttpStatusCode.OK)
            }
        }
        configureServer()
    })

    suspend fun start(): Int {
        // The server was created with port 0, so the first resolved connector gives the port that
        // was actually bound.
        return server.start().engine.resolvedConnectors().first().port
    }

    fun stop() {
        server.stop()
    }
}
