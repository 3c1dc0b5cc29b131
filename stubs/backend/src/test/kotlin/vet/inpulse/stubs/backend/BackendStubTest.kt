/*
 * Exercises the backend stub over HTTP the way a browser and the app would: OAuth
 * authorization-code sign-in with a PKCE S256 challenge, refresh-token rotation and logout,
 * patient sync and MD5-checked uploads. Each test uses the stub started in the constructor on a
 * free port with refresh-token revocation on, and the stub is stopped after the test. The client
 * never follows redirects, so the tests read the code, state and error from the Location header
 * themselves.
 */
package vet.inpulse.stubs.backend

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BackendStubTest {
    private val stub = startBackendStub(BackendStubConfig(port = 0, revokeRefreshTokens = true))
    private val base = stub.baseUrl
    private val oidc = "$base$REALM_PATH/protocol/openid-connect"
    private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    private val redirectUri = "http://127.0.0.1:45678/signIn/callback"
    private val orgId = "5e0f7a9c-2b6d-4c13-8e4f-a1d2b3c4d5e6"

    @AfterTest
    fun stop() = stub.stop()

    private fun send(request: HttpRequest.Builder): HttpResponse<String> = http.send(request.build(), HttpResponse.BodyHandlers.ofString())

    private fun get(url: String, token: String? = null) =
        send(HttpRequest.newBuilder(URI(url)).apply { token?.let { header("Authorization", "Bearer $it") } })

    private fun postForm(url: String, vararg fields: Pair<String, String>) = send(
        HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(fields.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }))
    )

    private fun postJson(url: String, token: String, body: String) = send(
        HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer $token").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
    )

    private fun JsonObject.str(name: String) = this[name]!!.jsonPrimitive.content

    private fun HttpResponse<String>.json() = json.parseToJsonElement(body()).jsonObject

    private fun HttpResponse<String>.query(): Map<String, String> =
        headers().firstValue("Location").get().substringAfter('?').split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    /** Opens the login page as a browser would and returns the id of the sign-in request it carries. */
    private fun openLoginPage(challenge: String): String {
        val page = get(
            "$oidc/auth?client_id=inpulse&response_type=code&redirect_uri=${URLEncoder.encode(redirectUri, Charsets.UTF_8)}" +
                "&scope=openid+offline_access&state=s1&nonce=n1&code_challenge=$challenge&code_challenge_method=S256"
        )
        assertEquals(200, page.statusCode())
        return Regex("""name="request" value="([^"]+)"""").find(page.body())!!.groupValues[1]
    }

    private fun login(request: String, password: String, action: String = "login") =
        postForm("$base$REALM_PATH/login-actions/authenticate", "request" to request, "username" to "vet@example.com", "password" to password, "action" to action)

    private fun exchange(code: String, verifier: String) = postForm(
        "$oidc/token", "client_id" to "inpulse", "grant_type" to "authorization_code", "code" to code,
        "redirect_uri" to redirectUri, "code_verifier" to verifier,
    )

    private fun signIn(): JsonObject {
        val verifier = randomToken()
        val request = openLoginPage(base64Url(sha256(verifier)))
        val code = login(request, "inpulse").query().getValue("code")
        return exchange(code, verifier).json()
    }

    @Test
    fun `sign-in checks the password, PKCE verifier and single use of the code`() {
        val verifier = randomToken()
        val request = openLoginPage(base64Url(sha256(verifier)))

        val wrongPassword = login(request, "wrong")
        assertEquals(200, wrongPassword.statusCode())
        assertTrue("Invalid email or password" in wrongPassword.body())

        val callback = login(request, "inpulse")
        assertEquals(302, callback.statusCode())
        val params = callback.query()
        assertTrue(callback.headers().firstValue("Location").get().startsWith(redirectUri))
        assertEquals("s1", params["state"])
        assertEquals(stub.backend.issuer, params["iss"])
        assertNotNull(params["session_state"])

        val badVerifier = exchange(params.getValue("code"), randomToken())
        assertEquals(400, badVerifier.statusCode())
        assertEquals("invalid_grant", badVerifier.json().str("error"))
        // The code was spent by the failed attempt.
        assertEquals(400, exchange(params.getValue("code"), verifier).statusCode())

        val tokens = signIn()
        val claims = stub.backend.tokens.verify(tokens.str("access_token"), System.currentTimeMillis())!!
        assertEquals("vet@example.com", claims.str("email"))
        assertEquals(orgId, claims["organizations"]!!.jsonArray.single().jsonObject.str("id"))
        assertEquals("OWNER", claims["telemedicineCenters"]!!.jsonArray.single().jsonObject.str("role"))
    }

    @Test
    fun `cancelling the login sends access_denied back to the program`() {
        val request = openLoginPage(base64Url(sha256(randomToken())))
        val params = login(request, "", action = "cancel").query()
        assertEquals("access_denied", params["error"])
        assertEquals("s1", params["state"])
        assertEquals(null, params["code"])
    }

    @Test
    fun `refresh rotates the refresh token and sign-out ends the session`() {
        val tokens = signIn()
        val refresh = tokens.str("refresh_token")
        val refreshed = postForm("$oidc/token", "client_id" to "inpulse", "grant_type" to "refresh_token", "refresh_token" to refresh)
        assertEquals(200, refreshed.statusCode())
        val newRefresh = refreshed.json().str("refresh_token")
        assertNotEquals(refresh, newRefresh)
        assertEquals(400, postForm("$oidc/token", "client_id" to "inpulse", "grant_type" to "refresh_token", "refresh_token" to refresh).statusCode())

        val access = refreshed.json().str("access_token")
        assertEquals(200, get("$base/incloud/api/v2/telemedicine_centers/user", access).statusCode())
        val logout = get(
            "$oidc/logout?client_id=inpulse&id_token_hint=${tokens.str("id_token")}" +
                "&post_logout_redirect_uri=${URLEncoder.encode("http://127.0.0.1:45678/signOut/callback", Charsets.UTF_8)}"
        )
        assertEquals("http://127.0.0.1:45678/signOut/callback", logout.headers().firstValue("Location").get())
        assertEquals(401, get("$base/incloud/api/v2/telemedicine_centers/user", access).statusCode())
        assertEquals(400, postForm("$oidc/token", "client_id" to "inpulse", "grant_type" to "refresh_token", "refresh_token" to newRefresh).statusCode())
    }

    @Test
    fun `sync stores records, hands them to other clients and rejects older copies`() {
        val token = signIn().str("access_token")
        val url = "$base/datasync/api/v2/orgs/$orgId/patients/sync"
        fun sync(list: String, lastSync: Long? = null, idsAtLastSync: String = "") = postJson(
            url, token,
            """{"type":"V1","clientList":[$list],"clientLastSyncTime":$lastSync,"clientIdsMatchingLastSyncTime":[$idsAtLastSync],"maxEntities":500,"idsToNotDownload":[]}""",
        )

        val first = sync("""{"type":"Patient.V1","id":"p1","name":"Rex","lastModified":200}""").json()
        val stamp = first["updateSyncTime"]!!.jsonArray.single().jsonObject
        assertEquals("p1", stamp.str("id"))

        val other = sync("").json()["downloadList"]!!.jsonArray.single().jsonObject
        assertEquals("Rex", other.str("name"))
        assertEquals("Patient.V1", other.str("type"))
        assertEquals(stamp.str("serverSyncTime"), other.str("serverSyncTime"))
        val stampTime = stamp.str("serverSyncTime").toLong()
        // A client that has the record at its last sync point gets nothing more; one that names no id there gets it again.
        assertTrue(sync("", lastSync = stampTime, idsAtLastSync = "\"p1\"").json()["downloadList"]!!.jsonArray.isEmpty())
        assertEquals(1, sync("", lastSync = stampTime).json()["downloadList"]!!.jsonArray.size)

        val stale = sync("""{"type":"Patient.V1","id":"p1","name":"Old","lastModified":100}""").json()
        assertEquals("p1", stale["rejected"]!!.jsonArray.single().jsonPrimitive.content)
        assertEquals("Rex", stale["downloadList"]!!.jsonArray.single().jsonObject.str("name"))
        assertEquals("Rex", get("$base/datasync/api/v2/orgs/$orgId/patients/retrieve/p1", token).json().str("name"))

        assertEquals(403, postJson("$base/datasync/api/v2/orgs/00000000-0000-0000-0000-000000000000/patients/sync", token, "{}").statusCode())
    }

    @Test
    fun `uploads are kept under their MD5 and a file that does not match it is refused`() {
        val token = signIn().str("access_token")
        val url = "$base/datasync/api/v1/orgs/$orgId/storage/records/r1/upload_data"
        fun upload(content: String, md5: String): HttpResponse<String> {
            val body = "--b0\r\nContent-Disposition: form-data; name=data\r\nETag: $md5\r\nContent-Disposition: filename=data\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n$content\r\n--b0--\r\n"
            return send(HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer $token")
                .header("Content-Type", "multipart/form-data; boundary=b0").POST(HttpRequest.BodyPublishers.ofString(body)))
        }
        val md5 = MessageDigest.getInstance("MD5").digest("signal".toByteArray()).joinToString("") { "%02x".format(it) }

        assertEquals(400, upload("signal", "0".repeat(32)).statusCode())
        val stored = upload("signal", md5).json()
        assertEquals(md5, stored.str("hash"))
        val file = get(stored.str("url"))
        assertEquals("signal", file.body())
        assertEquals("\"$md5\"", file.headers().firstValue("ETag").get())
    }
}
