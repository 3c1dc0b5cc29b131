/*
 * Drives the desktop OIDC sign-in of OidcApiKtor against a local server started by
 * startBackendStub. openBrowser launches a coroutine that loads the login page and reads its
 * hidden "request" field. The coroutine then posts the login form with the chosen action and
 * requests the redirect Location itself, which is what the waiting runDesktopFlow receives. The
 * tests check that signing in yields a token for the expected user and that refresh rotates the
 * token and refuses the spent one. They also check that a cancelled login fails as not authorized
 * and that the verifier and challenge pair has the expected form.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.parameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.encodeUtf8
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import vet.inpulse.core.models.cloud.auth.toAuthentication
import vet.inpulse.stubs.backend.BackendStubConfig
import vet.inpulse.stubs.backend.REALM_PATH
import vet.inpulse.stubs.backend.startBackendStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/**
 * Runs the desktop sign-in against the backend stand-in on 127.0.0.1, with a plain HTTP client
 * playing the browser on its login form.
 */
class OidcApiKtorTest {

    /**
     * Port 0 lets the system pick a free port; revokeRefreshTokens makes a used refresh token
     * invalid, which the first test relies on.
     */
    private val stub = startBackendStub(BackendStubConfig(port = 0, revokeRefreshTokens = true))
    /**
     * SupervisorJob keeps one failed browser coroutine from cancelling the others; they run on IO
     * while the test thread waits in runDesktopFlow.
     */
    private val browserScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Redirects are not followed so the Location of the login answer can be read and requested
     * explicitly.
     */
    private val browser = HttpClient { followRedirects = false }

    /** Opens the login page, submits it with [action] and follows the redirect to the program's callback. */
    private fun oidc(action: String) = OidcApiKtor(
        client = HttpClient(),
        issuer = stub.backend.issuer,
        clientId = "inpulse",
        openBrowser = { url ->
            browserScope.launch {
                val page = browser.get(url).bodyAsText()
                // Takes the first hidden "request" value; the !! fails the coroutine if the page
                // has none.
                val request = Regex("""name="request" value="([^"]+)"""").find(page)!!.groupValues[1]
                val answer = browser.submitForm(
                    "${stub.baseUrl}$REALM_PATH/login-actions/authenticate",
                    parameters {
                        append("request", request)
                        append("username", "vet@example.com")
                        append("password", "inpulse")
                        append("action", action)
                    },
                )
                browser.get(answer.headers[HttpHeaders.Location]!!)
            }
        },
    )

    @AfterTest
    fun tearDown() {
        // Browser coroutines are cancelled before the server stops.
        browserScope.cancel()
        stub.stop()
    }

    @Test
    fun desktopSignInExchangesTheCodeAndRefreshRotatesTheToken() = runBlocking<Unit> {
        val oidc = oidc("login")
        // The 20 s timeout bounds the whole sign-in, including the browser coroutine.
        val token = withTimeout(20_000) { oidc.runDesktopFlow() }.getOrThrow()
        // The app reads the signed-in user from the access token's claims.
        assertEquals("vet@example.com", token.toAuthentication().username)

        val refreshed = oidc.refreshToken(token.refresh_token!!).getOrThrow()
        // Rotation: the refresh answer must carry a new refresh token.
        assertNotEquals(token.refresh_token, refreshed.refresh_token)
        // The spent refresh token is refused, which the client reports as not authorized.
        assertIs<OidcNotAuthorizedException>(oidc.refreshToken(token.refresh_token!!).exceptionOrNull())
    }

    @Test
    fun aCancelledLoginEndsTheDesktopFlowAsNotAuthorized() = runBlocking<Unit> {
        val result = withTimeout(20_000) { oidc("cancel").runDesktopFlow() }

        assertIs<OidcNotAuthorizedException>(result.exceptionOrNull())
    }

    @Test
    fun theVerifierIsUrlSafeAndItsChallengeIsItsSha256() {
        // Runs without the network; only the verifier and its challenge are checked.
        val pair = oidc("login").generateCodeForExchange()

        // 43 characters is 32 random bytes in unpadded base64url (32 × 4 / 3 rounded up).
        assertEquals(43, pair.verifier.length)
        assertTrue(pair.verifier.all { it.isLetterOrDigit() || it == '-' || it == '_' }, pair.verifier)
        // A SHA-256 digest is 32 bytes, so its base64url form is 44 characters with one '=',
        // trimmed here to 43.
        assertEquals(pair.verifier.encodeUtf8().sha256().base64Url().trimEnd('='), pair.signature)
    }
}
