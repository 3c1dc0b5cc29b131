/*
 * Answers sign-in and sign-out callbacks on the embedded Ktor server with a 307 redirect to a
 * portal page in the JVM default language. getCurrentLang maps that language to pt, es or en, and
 * both callbacks put it into the Location path. configureServer changes nothing.
 */
package vet.inpulse.app

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall

import java.util.Locale

import vet.inpulse.core.client.apis.impl.TokenReceiverCustomizer

class DesktopTokenReceiverCustomizer : TokenReceiverCustomizer {
    /**
     * Any other language, such as de, falls back to en.
     */
    fun getCurrentLang(): String {
        return when (Locale.getDefault().language) {
            "pt" -> "pt"
            "es" -> "es"
            else -> "en"
        }
    }

    override fun configureServer(server: Application) {
        // Nothing to do ...
    }

    override suspend fun signInCallbackCall(call: RoutingCall) {
        // The header is appended before respond, because respond sends the status and commits the
        // headers.
        call.response.headers.append("Location", "https://app.vendor-portal.example/${getCurrentLang()}/signin/")
        call.respond(HttpStatusCode.TemporaryRedirect)
    }

    override suspend fun signOutCallbackCall(call: RoutingCall) {
        call.response.headers.append("Location", "https://app.vendor-portal.example/${getCurrentLang()}/signout/")
        call.respond(HttpStatusCode.TemporaryRedirect)
    }
}
