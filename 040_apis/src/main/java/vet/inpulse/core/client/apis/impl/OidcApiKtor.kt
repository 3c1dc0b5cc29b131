/*
 * Implements an OpenID Connect client over Ktor, with every flow reading endpoints from the
 * issuer's discovery document, which is fetched once and cached. The desktop flows start a local
 * TokenReceiverServer and open the browser with a loopback redirect. They then suspend on a
 * channel until the server's callback fires, and stop the server in finally. The mobile flows
 * split the work in two: runMobileFlow returns the state and PKCE verifier, and the caller passes
 * them back with the redirect URL to exchangeCodeForToken. Each public operation returns a Result,
 * so thrown failures reach callers as failed Results rather than exceptions.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.OidcNoConfigurationException
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import vet.inpulse.core.models.cloud.auth.JwkSet
import vet.inpulse.core.models.cloud.auth.OidcToken
import vet.inpulse.shared.models.Locale
import vet.inpulse.shared.models.lsb
import vet.inpulse.shared.models.msb

class OidcApiKtor(
    client: HttpClient,
    val issuer: String,
    val clientId: String,
    val scopes: List<String> = listOf("openid", "email", "profile", "offline_access"),
    val openBrowser: (String) -> Unit,
    val tokenReceiverCustomizer: TokenReceiverCustomizer = NoOpTokenReceiverCustomizer,
) : OidcApi {
    /**
     * Derives a separate client from the one passed in, so these plugins do not change the
     * caller's client; ignoreUnknownKeys lets discovery and token responses carry fields the
     * models lack.
     */
    val client = client.config {
        installDefaultPlugins("Oidc-API")
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /**
     * Null until the first successful fetch, after which every flow reuses the cached value
     * without another request.
     */
    var configuration by atomic<OidcConfiguration?>(null)

    /**
     * There is no lock, so concurrent first calls may each fetch the document and each store its
     * result.
     */
    suspend fun ensureConfiguration(): OidcConfiguration {
        configuration?.let { return it }
        configuration = runCatching {
            client.get("$issuer/.well-known/openid-configuration").body<OidcConfiguration>()
        }.getOrElse { throw OidcNoConfigurationException(it) }
        return configuration!!
    }

    // PKCE: verifier from two random UUIDs, challenge is its SHA-256 (base64url without padding)
    fun generateCodeForExchange(): VerifierAndSignature {
        // Two UUIDs give four longs, 32 bytes; base64url of 32 bytes is 44 characters ending in
        // one '=', which removeSurrounding strips, leaving a 43-character verifier.
        val verifier: String = Buffer().apply {
            repeat(2) {
                val uuid = Uuid.random()
                writeLong(uuid.msb)
                writeLong(uuid.lsb)
            }
        }.readByteString().base64Url().removeSurrounding("", "=")
        // The challenge hashes the verifier's text, not its raw bytes; SHA-256 yields 32 bytes, so
        // the challenge is also 43 characters after the '=' is removed.
        val signature = verifier.encodeUtf8().sha256().base64Url().removeSurrounding("", "=")
        return VerifierAndSignature(verifier, signature)
    }

    override suspend fun runDesktopFlow(locale: Locale): Result<OidcToken> = runCatching {
        val conf = ensureConfiguration()
        val verifierAndSignature = generateCodeForExchange()
        val state = Uuid.random()
        val nonce = Uuid.random()
        // A rendezvous channel: the server's send suspends until the receive below takes the
        // parameters, and closing the channel with the error makes that receive throw it.
        val authCode = Channel<AuthcodeParams>()
        val server = TokenReceiverServer(
            configureServer = { tokenReceiverCustomizer.configureServer(this) },
            signInCallback = { authCode.send(it) },
            signInErrorCallback = { authCode.close(it) },
            signInCallbackCall = { tokenReceiverCustomizer.signInCallbackCall(it) },
        )
        // The listening port is only known once the server has started, and the redirect URI
        // depends on it.
        val port = server.start()
        try {
            // The token request below sends this exact string again, since the authorization code
            // is bound to the redirect URI it was issued for.
            val redirectUri = "http://127.0.0.1:$port/signIn/callback"

            val authUrl = URLBuilder(conf.authorization_endpoint).apply {
                parameters.append("client_id", clientId)
                parameters.append("response_type", "code")
                parameters.append("redirect_uri", redirectUri)
                parameters.append("response_mode", "query")
                parameters.append("scope", scopes.joinToString(" "))
                // State is checked against the callback below; the nonce is sent, but nothing here
                // checks it against the returned token.
                parameters.append("state", state.toString())
                parameters.append("nonce", nonce.toString())
                parameters.append("code_challenge", verifierAndSignature.signature)
                parameters.append("code_challenge_method", "S256")
                parameters.append("ui_locales", locale.toLanguageTag())
            }.buildString()

            openBrowser(authUrl)

            // Suspends until the local callback server delivers the redirect parameters, or throws
            // the failure of an error callback, with which the channel is closed. Nothing
            // here bounds the wait, so if the browser never comes back, this flow waits until its
            // coroutine is cancelled.
            val params = authCode.receive()
            // Rejects a callback that carries another request's state, before its code is
            // exchanged.
            if (params.state != state.toString()) {
                throw IllegalArgumentException("State in callback does not match the authorization request")
            }

            // Unlike refreshToken, this does not check the status, so an error response surfaces
            // as whatever body deserialization throws.
            client.submitForm(
                conf.token_endpoint,
                parameters {
                    append("state", params.state)
                    append("session_state", params.sessionState)
                    append("client_id", clientId)
                    append("grant_type", "authorization_code")
                    append("code", params.code)
                    append("redirect_uri", redirectUri)
                    append("code_verifier", verifierAndSignature.verifier)
                }
            ).body<OidcToken>()
        } finally {
            // Runs on success, on failure and on cancellation, so the loopback port is released in
            // every case.
            server.stop()
        }
    }

    override suspend fun runMobileFlow(
        locale: Locale,
        redirectUri: String,
    ): Result<AuthcodeParamsResult> = runCatching {
        val conf = ensureConfiguration()
        val verifierAndSignature = generateCodeForExchange()
        val state = Uuid.random()
        val nonce = Uuid.random()

        val authUrl = URLBuilder(conf.authorization_endpoint).apply {
            parameters.append("client_id", clientId)
            parameters.append("response_type", "code")
            parameters.append("redirect_uri", redirectUri)
            parameters.append("response_mode", "query")
            parameters.append("scope", scopes.joinToString(" "))
            parameters.append("state", state.toString())
            parameters.append("nonce", nonce.toString())
            parameters.append("code_challenge", verifierAndSignature.signature)
            parameters.append("code_challenge_method", "S256")
            parameters.append("ui_locales", locale.toLanguageTag())
        }.buildString()

        openBrowser(authUrl)

        // The caller must keep this value until the redirect arrives; without the verifier the
        // code cannot be exchanged.
        AuthcodeParamsResult(state.toString(), verifierAndSignature.verifier)
    }

    override suspend fun exchangeCodeForToken(
        authcodeParamsResult: AuthcodeParamsResult,
        responseUrl: String,
    ): Result<OidcToken> = runCatching {
        val conf = ensureConfiguration()
        val uri = Url(responseUrl)

        // A missing state parameter yields null, which never equals the stored state, so it is
        // rejected as a mismatch.
        if (uri.parameters["state"] != authcodeParamsResult.state) {
            throw IllegalArgumentException("State in response URL does not match the authorization request")
        }
        val code = uri.parameters["code"] ?: throw IllegalArgumentException("No code in response URL")
        val sessionState = uri.parameters["session_state"]
            ?: throw IllegalArgumentException("No session_state in response URL")
        val redirectUri = buildString {
            append(uri.protocol.name)
            append("://")
            append(uri.host)
            append(uri.encodedPath)
        }

        client.submitForm(
            conf.token_endpoint,
            parameters {
                append("state", authcodeParamsResult.state)
                append("session_state", sessionState)
                append("client_id", clientId)
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", redirectUri)
                append("code_verifier", authcodeParamsResult.verifier)
            }
        ).body<OidcToken>()
    }

    override suspend fun signOutDesktop(
        idToken: String,
        locale: Locale,
    ): Result<Unit> = runCatching {
        val conf = ensureConfiguration()
        // The sign-out server is given only sign-out callbacks, so a sign-in request to it
        // delivers nothing to this channel.
        val logout = Channel<Unit>()
        val server = TokenReceiverServer(
            configureServer = { tokenReceiverCustomizer.configureServer(this) },
            signOutCallback = { logout.send(Unit) },
            signOutCallbackCall = { tokenReceiverCustomizer.signOutCallbackCall(it) },
        )
        val port = server.start()
        try {
            val redirectUri = "http://127.0.0.1:$port/signOut/callback"

            val authUrl = URLBuilder(conf.end_session_endpoint).apply {
                parameters.append("client_id", clientId)
                parameters.append("id_token_hint", idToken)
                parameters.append("post_logout_redirect_uri", redirectUri)
            }.buildString()

            openBrowser(authUrl)

            // Suspends until the browser returns to the sign-out callback; nothing bounds this
            // wait, so it lasts until the coroutine is cancelled.
            logout.receive()
        } finally {
            server.stop()
        }
    }

    /**
     * Only opens the browser; success means the end-session URL was handed off, not that the
     * session has ended.
     */
    override suspend fun signOutMobile(
        idToken: String,
        redirectUri: String,
    ): Result<Unit> = runCatching {
        val conf = ensureConfiguration()

        val authUrl = URLBuilder(conf.end_session_endpoint).apply {
            parameters.append("client_id", clientId)
            parameters.append("id_token_hint", idToken)
            parameters.append("post_logout_redirect_uri", redirectUri)
        }.buildString()

        openBrowser(authUrl)
    }

    override suspend fun refreshToken(refreshToken: String): Result<OidcToken> = runCatching {
        val conf = ensureConfiguration()

        val response = client.submitForm(
            conf.token_endpoint,
            parameters {
                append("client_id", clientId)
                append("grant_type", "refresh_token")
                append("refresh_token", refreshToken)
                append("scope", scopes.joinToString(" "))
            }
        )

        // A non-2xx status becomes OidcNotAuthorizedException inside the Result, so callers can
        // tell a rejected refresh token apart from other failures.
        if (!response.status.isSuccess()) {
            throw OidcNotAuthorizedException("Failed to refresh token, status code: ${response.status.value}")
        }

        response.body<OidcToken>()
    }

    /**
     * Sends the user's credentials straight to the token endpoint with the password grant, without
     * a browser, local server or PKCE.
     */
    override suspend fun runDirectGrantFlow(user: String, password: String): Result<OidcToken> = runCatching {
        val conf = ensureConfiguration()

        client.submitForm(
            conf.token_endpoint,
            parameters {
                append("client_id", clientId)
                append("grant_type", "password")
                append("username", user)
                append("password", password)
                append("scope", scopes.joinToString(" "))
            }
        ).body<OidcToken>()
    }

    /**
     * Reads the jwks_uri from the cached discovery document and returns the key set without
     * changing it.
     */
    override suspend fun jwks(): Result<JwkSet> = runCatching {
        val conf = ensureConfiguration()

        client.get(conf.jwks_uri).body<JwkSet>()
    }

    /**
     * Pairs the PKCE verifier, kept by the client until the code exchange, with its S256
     * challenge, which is sent in the authorization URL.
     */
    data class VerifierAndSignature(val verifier: String, val signature: String)
}
