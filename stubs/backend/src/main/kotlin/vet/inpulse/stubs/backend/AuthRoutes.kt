/*
 * Serves an OpenID Connect provider under REALM_PATH for a single public client: discovery and
 * keys, a login form that turns a PKCE request into a one-time code, and a token endpoint for the
 * code, refresh and password grants. Pending logins and codes live only in this route's memory,
 * while sessions, users and refresh grants go through the backend store. Logout ends the session
 * named by the id token's sid claim, and introspection and userinfo report only tokens whose
 * session still exists.
 */
package vet.inpulse.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.header
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The one client the program is: "inpulse", a public client that must use PKCE (S256). */
private const val CLIENT_ID = "inpulse"
private const val CODE_TTL_MS = 120_000L
private const val LOGIN_TTL_MS = 30 * 60_000L

/** Redirects the program uses: its loopback receiver (any port) on desktop, its app scheme on mobile. */
private val allowedRedirect = Regex("""^(http://(127\.0\.0\.1|localhost)(:\d+)?/sign(In|Out)/callback|inpulseapp://[^?#]+)$""")

private class LoginRequest(
    val redirectUri: String, val state: String?, val nonce: String?, val challenge: String,
    val scope: String, val createdAt: Long,
)

private class AuthCode(
    val userId: String, val sessionId: String, val redirectUri: String, val challenge: String,
    val nonce: String?, val scope: String, val expiresAt: Long,
)

private class OidcError(val status: HttpStatusCode, val error: String, val description: String) : Exception(description)

fun Route.authRoutes(backend: () -> Backend) {
    // Short-lived, so kept in memory only: login pages shown and authorization codes not yet exchanged.
    val logins = ConcurrentHashMap<String, LoginRequest>()
    val codes = ConcurrentHashMap<String, AuthCode>()

    route(REALM_PATH) {
        get("/.well-known/openid-configuration") {
            val issuer = backend().issuer
            val oidc = "$issuer/protocol/openid-connect"
            call.respondJson(buildJsonObject {
                put("issuer", issuer)
                put("authorization_endpoint", "$oidc/auth")
                put("token_endpoint", "$oidc/token")
                put("introspection_endpoint", "$oidc/token/introspect")
                put("userinfo_endpoint", "$oidc/userinfo")
                put("end_session_endpoint", "$oidc/logout")
                put("jwks_uri", "$oidc/certs")
                put("response_types_supported", buildJsonArray { add(JsonPrimitive("code")) })
                put("grant_types_supported", buildJsonArray {
                    listOf("authorization_code", "refresh_token", "password").forEach { add(JsonPrimitive(it)) }
                })
                put("code_challenge_methods_supported", buildJsonArray { add(JsonPrimitive("S256")) })
                put("id_token_signing_alg_values_supported", buildJsonArray { add(JsonPrimitive("RS256")) })
                put("subject_types_supported", buildJsonArray { add(JsonPrimitive("public")) })
            })
        }

        get("/protocol/openid-connect/certs") { call.respondJson(backend().tokens.jwks()) }

        get("/protocol/openid-connect/auth") {
            val b = backend()
            val p = call.request.queryParameters
            val redirectUri = p["redirect_uri"]
            if (p["client_id"] != CLIENT_ID || redirectUri == null || !allowedRedirect.matches(redirectUri)) {
                // Never redirect to an address that is not the client's own.
                return@get call.respondPage(HttpStatusCode.BadRequest, "Invalid sign-in request", "<p>Unknown client or redirect address.</p>")
            }
            val challenge = p["code_challenge"]
            // Only the code flow with an S256 challenge is accepted. OAuth 2.0 also defines the
            // implicit flow and the plain challenge method, which a full provider may allow.
            if (p["response_type"] != "code" || challenge.isNullOrEmpty() || p["code_challenge_method"] != "S256") {
                return@get call.respondRedirect(
                    redirectWith(redirectUri, "error" to "invalid_request", "error_description" to "code flow with PKCE S256 required",
                        "state" to p["state"], "iss" to b.issuer)
                )
            }
            val now = b.now()
            logins.values.removeIf { now - it.createdAt > LOGIN_TTL_MS }
            val id = randomToken()
            logins[id] = LoginRequest(redirectUri, p["state"], p["nonce"], challenge, p["scope"] ?: "openid", now)
            call.respondLoginForm(id, email = "", error = null)
        }

        post("/login-actions/authenticate") {
            val b = backend()
            val form = call.receiveParameters()
            val id = form["request"] ?: ""
            val login = logins[id]?.takeIf { b.now() - it.createdAt <= LOGIN_TTL_MS }
                ?: return@post call.respondPage(HttpStatusCode.BadRequest, "Sign-in expired", "<p>Start the sign-in again from the program.</p>")
            if (form["action"] == "cancel") {
                logins.remove(id)
                return@post call.respondRedirect(
                    redirectWith(login.redirectUri, "error" to "access_denied", "error_description" to "The user cancelled the sign-in",
                        "state" to login.state, "iss" to b.issuer)
                )
            }
            val email = form["username"]?.trim() ?: ""
            val user = b.store.read { s -> s.users.firstOrNull { it.email.equals(email, ignoreCase = true) } }
            if (user == null || !passwordMatches(user, form["password"] ?: "")) {
                return@post call.respondLoginForm(id, email, error = "Invalid email or password.")
            }
            logins.remove(id)
            val session = b.store.write { s -> newSession(s, user.id, login.scope, b.now()) }
            val code = randomToken()
            codes[code] = AuthCode(user.id, session.id, login.redirectUri, login.challenge, login.nonce, login.scope, b.now() + CODE_TTL_MS)
            call.respondRedirect(
                redirectWith(login.redirectUri, "state" to login.state, "session_state" to session.id, "iss" to b.issuer, "code" to code)
            )
        }

        post("/protocol/openid-connect/token") {
            val b = backend()
            val form = call.receiveParameters()
            call.response.header("Cache-Control", "no-store")
            try {
                if (form["client_id"] != CLIENT_ID) throw OidcError(HttpStatusCode.Unauthorized, "invalid_client", "Unknown client")
                val token = when (form["grant_type"]) {
                    "authorization_code" -> {
                        // A code is good for one exchange only, whatever its outcome.
                        val code = form["code"]?.let { codes.remove(it) }
                        if (code == null || code.expiresAt < b.now()) throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "Code not valid")
                        if (form["redirect_uri"] != code.redirectUri) throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "Incorrect redirect_uri")
                        if (!pkceMatches(form["code_verifier"] ?: "", code.challenge)) throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "PKCE verification failed")
                        b.store.write { s ->
                            val session = s.sessions[code.sessionId] ?: throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "Session not active")
                            issueTokens(b, s, session, code.nonce)
                        }
                    }
                    "refresh_token" -> b.store.write { s ->
                        // A new refresh token comes with every answer. With revokeRefreshTokens the
                        // presented one is spent here; otherwise it stays good until it expires or the
                        // session ends, so clients refreshing at the same moment all get an answer.
                        s.refreshTokens.values.removeIf { it.expiresAt <= b.now() }
                        val grant = form["refresh_token"]?.let { if (b.config.revokeRefreshTokens) s.refreshTokens.remove(it) else s.refreshTokens[it] }
                        val session = grant?.takeIf { it.expiresAt > b.now() }?.let { s.sessions[it.sessionId] }
                            ?: throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "Token is not active")
                        issueTokens(b, s, session, nonce = null)
                    }
                    "password" -> {
                        val user = b.store.read { s -> s.users.firstOrNull { it.email.equals(form["username"]?.trim(), ignoreCase = true) } }
                        if (user == null || !passwordMatches(user, form["password"] ?: "")) {
                            throw OidcError(HttpStatusCode.Unauthorized, "invalid_grant", "Invalid user credentials")
                        }
                        b.store.write { s -> issueTokens(b, s, newSession(s, user.id, form["scope"] ?: "openid", b.now()), nonce = null) }
                    }
                    else -> throw OidcError(HttpStatusCode.BadRequest, "unsupported_grant_type", "Unsupported grant_type")
                }
                call.respondJson(token)
            } catch (e: OidcError) {
                call.respondJson(buildJsonObject {
                    put("error", e.error)
                    put("error_description", e.description)
                }, e.status)
            }
        }

        route("/protocol/openid-connect/logout") {
            suspend fun RoutingCall.logout(p: Parameters) {
                val b = backend()
                val hint = p["id_token_hint"]?.let { b.tokens.verify(it, b.now(), allowExpired = true) }
                hint?.string("sid")?.let { sid ->
                    b.store.write { s ->
                        s.sessions.remove(sid)
                        s.refreshTokens.values.removeIf { it.sessionId == sid }
                    }
                }
                val redirect = p["post_logout_redirect_uri"]
                if (redirect != null && allowedRedirect.matches(redirect)) {
                    respondRedirect(redirectWith(redirect, "state" to p["state"]))
                } else {
                    respondPage(HttpStatusCode.OK, "Signed out", "<p>You are signed out. You can close this tab.</p>")
                }
            }
            get { call.logout(call.request.queryParameters) }
            post { call.logout(call.receiveParameters()) }
        }

        get("/protocol/openid-connect/userinfo") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondJson(b.store.read { s -> userClaims(s, user) })
        }

        post("/protocol/openid-connect/token/introspect") {
            val b = backend()
            val claims = call.receiveParameters()["token"]?.let { b.tokens.verify(it, b.now()) }
            val active = claims != null && b.store.read { s -> s.sessions.containsKey(claims.string("sid")) }
            call.respondJson(if (active) JsonObject(claims + ("active" to JsonPrimitive(true)))
                else buildJsonObject { put("active", false) })
        }
    }
}

private fun passwordMatches(user: User, password: String) =
    MessageDigest.isEqual(user.password.toByteArray(), password.toByteArray())

private fun newSession(s: State, userId: String, scope: String, now: Long): Session =
    Session(UUID.randomUUID().toString(), userId, CLIENT_ID, scope, now).also { s.sessions[it.id] = it }

/** The user's claims the program reads: sub, email, name, picture and its accesses. */
private fun userClaims(s: State, user: User): JsonObject = buildJsonObject {
    put("sub", user.id)
    put("email", user.email)
    // This is always true here. In OpenID Connect the claim tells whether the provider verified
    // the address.
    put("email_verified", true)
    put("name", user.name)
    put("preferred_username", user.email)
    user.picture?.let { put("picture", it) }
    // OrganizationMetadata.V1 / TelemedicineCenterMetadata.V1 lists; roles as RoleIn* enum names.
    put("organizations", buildJsonArray {
        s.organizationsOf(user.id).forEach { (org, member) -> add(accessClaim(org.id, org.name, member.role)) }
    })
    put("telemedicineCenters", buildJsonArray {
        s.centersOf(user.id).forEach { (center, member) -> add(accessClaim(center.id, center.name, member.role)) }
    })
}

private fun accessClaim(id: String, name: String, role: String) = buildJsonObject {
    put("type", "V1")
    put("id", id)
    put("role", role.uppercase())
    put("name", name)
}

/** The token answer (OidcToken): signed access and id tokens and a new refresh token for the session. */
private fun issueTokens(b: Backend, s: State, session: Session, nonce: String?): JsonObject {
    val user = s.user(session.userId) ?: throw OidcError(HttpStatusCode.BadRequest, "invalid_grant", "User not found")
    val now = b.now()
    val iat = now / 1000
    val exp = iat + b.config.accessTokenTtlSeconds
    val userClaims = userClaims(s, user)
    val access = b.tokens.sign(JsonObject(buildJsonObject {
        put("iss", b.issuer)
        put("aud", CLIENT_ID)
        put("azp", CLIENT_ID)
        put("typ", "Bearer")
        put("iat", iat)
        put("exp", exp)
        put("jti", UUID.randomUUID().toString())
        put("sid", session.id)
        put("scope", session.scope)
    } + userClaims))
    val id = b.tokens.sign(JsonObject(buildJsonObject {
        put("iss", b.issuer)
        put("aud", CLIENT_ID)
        put("azp", CLIENT_ID)
        put("typ", "ID")
        put("iat", iat)
        put("exp", exp)
        put("sid", session.id)
        nonce?.let { put("nonce", it) }
    } + userClaims))
    val refresh = randomToken()
    s.refreshTokens[refresh] = RefreshGrant(session.id, now + b.config.refreshTokenTtlSeconds * 1000)
    return buildJsonObject {
        put("token_type", "Bearer")
        put("access_token", access)
        put("id_token", id)
        put("expires_in", b.config.accessTokenTtlSeconds)
        put("refresh_token", refresh)
        put("refresh_expires_in", b.config.refreshTokenTtlSeconds)
        put("scope", session.scope)
        put("session_state", session.id)
    }
}

private fun redirectWith(uri: String, vararg params: Pair<String, String?>): String =
    URLBuilder(uri).apply { params.forEach { (k, v) -> if (v != null) parameters.append(k, v) } }.buildString()

private fun String.html() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private suspend fun ApplicationCall.respondPage(status: HttpStatusCode, title: String, body: String) =
    respondText(
        """<!DOCTYPE html><html><head><meta charset="utf-8"><title>${title.html()}</title></head>
<body style="font-family:sans-serif;max-width:24em;margin:3em auto"><h1>${title.html()}</h1>$body</body></html>""",
        ContentType.Text.Html, status
    )

/** A plain form, no script: e-mail, password, "Sign in" and "Cancel". */
private suspend fun ApplicationCall.respondLoginForm(requestId: String, email: String, error: String?) =
    respondPage(
        HttpStatusCode.OK, "Sign in",
        (error?.let { """<p id="error" style="color:#b00020">${it.html()}</p>""" } ?: "") +
            """<form method="post" action="$REALM_PATH/login-actions/authenticate">
<input type="hidden" name="request" value="${requestId.html()}">
<p><label>E-mail<br><input type="email" name="username" value="${email.html()}" autofocus></label></p>
<p><label>Password<br><input type="password" name="password"></label></p>
<p><button type="submit" name="action" value="login">Sign in</button>
<button type="submit" name="action" value="cancel" formnovalidate>Cancel</button></p>
</form>"""
    )
