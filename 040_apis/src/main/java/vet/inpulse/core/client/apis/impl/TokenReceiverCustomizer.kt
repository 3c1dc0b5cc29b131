/*
 * Lets a Ktor server add its own setup and handle the sign-in and sign-out callback requests as
 * suspending calls.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.server.application.Application
import io.ktor.server.routing.RoutingCall

interface TokenReceiverCustomizer {
    fun configureServer(server: Application)

    suspend fun signInCallbackCall(call: RoutingCall)

    suspend fun signOutCallbackCall(call: RoutingCall)
}
