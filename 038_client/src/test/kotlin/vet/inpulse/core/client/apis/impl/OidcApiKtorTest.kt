package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.encodeUtf8
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Runs the sign-in against a small identity provider on 127.0.0.1, with a plain HTTP client playing
 * the browser.
 */
class OidcApiKtorTest {

    private val browserScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val browser = HttpClient()
    private var challenge: String? = null
    private val tokenRequests = mutableListOf<Map<String, String>>()

    private val provider: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> =
        embeddedServer(CIO, port = 0, host = "127.0.0.1", module = { identityProvider() }).start()

    private val issuer = "http://127.0.0.1:${runBlocking { provider.engine.resolvedConnectors().first().port }}"

    private fun Application.identityProvider() = routing {
        get("/.well-known/openid-configuration") {
            call.respondText(
                """{"authorization_endpoint":"$issuer/auth","token_endpoint":"$issuer/token",
                "introspection_endpoint":"$issuer/introspect","userinfo_endpoint":"$issuer/userinfo",
                "end_session_endpoint":"$issuer/logout","jwks_uri":"$issuer/certs"}""",
                ContentType.Application.Json,
            )
        }
        get("/auth") {
            val params = call.request.queryParameters
            assertEquals("S256", params["code_challenge_method"])
            challenge = params["code_challenge"]
            // The user signs in and the provider sends the browser back to the app.
            val back = URLBuilder(params["redirect_uri"]!!).apply {
                parameters.append("code", "code-1")
                parameters.append("state", params["state"]!!)
                parameters.append("session_state", "session-1")
                parameters.append("iss", issuer)
            }.buildString()
            call.respondRedirect(back)
        }
        post("/token") {
            val form = call.receiveParameters()
            tokenRequests += form.entries().associate { it.key to it.value.first() }
            val verifier = form["code_verifier"]
            val verifierMatches = verifier != null &&
                verifier.encodeUtf8().sha256().base64Url().trimEnd('=') == challenge
            if (form["grant_type"] == "authorization_code" && form["code"] == "code-1" && verifierMatches) {
                call.respondText(
                    """{"token_type":"Bearer","access_token":"access-1","id_token":"id-1","expires_in":300,
                    "refresh_token":"refresh-1","scope":"openid"}""",
                    ContentType.Application.Json,
                )
            } else {
                call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
        }
    }

    private fun oidc() = OidcApiKtor(
        client = HttpClient(),
        issuer = issuer,
        clientId = "desktop",
        openBrowser = { url -> browserScope.launch { browser.get(url) } },
    )

    @AfterTest
    fun tearDown() {
        browserScope.cancel()
        provider.stop(0, 0)
    }

    @Test
    fun desktopSignInExchangesTheCallbackCodeWithTheVerifier() = runBlocking {
        val token = withTimeout(20_000) { oidc().runDesktopFlow().getOrThrow() }

        assertEquals("access-1", token.access_token)
        val exchange = tokenRequests.single()
        assertEquals("authorization_code", exchange["grant_type"])
        assertTrue(exchange["redirect_uri"]!!.matches(Regex("http://127\\.0\\.0\\.1:\\d+/signIn/callback")), exchange.toString())
        assertEquals("session-1", exchange["session_state"])
    }

    @Test
    fun theVerifierIsUrlSafeAndItsChallengeIsItsSha256() {
        val pair = oidc().generateCodeForExchange()

        assertEquals(43, pair.verifier.length)
        assertTrue(pair.verifier.all { it.isLetterOrDigit() || it == '-' || it == '_' }, pair.verifier)
        assertEquals(pair.verifier.encodeUtf8().sha256().base64Url().trimEnd('='), pair.signature)
    }

    @Test
    fun aRejectedRefreshIsReportedAsNotAuthorized() = runBlocking {
        val result = oidc().refreshToken("expired")

        assertIs<OidcNotAuthorizedException>(result.exceptionOrNull())
        assertEquals("refresh_token", tokenRequests.single()["grant_type"])
    }
}
