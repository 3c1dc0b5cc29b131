/*
 * Runs IncloudApiKtor against MockEngine and checks the paths and bodies of telemedicine calls,
 * including that the link code is added as an extra path segment only when one is given. It also
 * checks how answers map to ApiError cases. A 401 triggers exactly one token refresh and retry
 * before Unauthorized is reported. A thrown IOException becomes NetworkError, and an undecodable
 * 200 becomes ParseError keeping status and body.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vet.inpulse.core.client.apis.AccessToken
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.LinkTelemedicineCenterResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.uuid.Uuid

class IncloudApiKtorTest {

    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private val center = Uuid.parse("00000000-0000-0000-0000-0000000000c1")
    private val request = Uuid.parse("00000000-0000-0000-0000-0000000000a1")
    private val org = Uuid.parse("00000000-0000-0000-0000-0000000000b1")

    /**
     * refreshTokenOrNull always returns refreshed, counts the call and makes that value current,
     * so the next request uses it.
     */
    private class Tokens(var current: AccessToken?, val refreshed: AccessToken?) : AccessTokenRefresher {
        var refreshes = 0
        override suspend fun refreshTokenOrNull(): AccessToken? = refreshed.also { refreshes++; current = it }
        override fun currentTokenOrNull(): AccessToken? = current
    }

    /**
     * By default the token is "t1" and refreshing yields null.
     */
    private fun api(engine: MockEngine, tokens: AccessTokenRefresher = Tokens(AccessToken("t1"), null)) =
        IncloudApiKtor(HttpClient(engine), tokens, Url("http://127.0.0.1:9/incloud/"))

    @Test
    fun unlockPostsTheReasonToTheRequestOfTheCenter() = runTest {
        val engine = MockEngine { req ->
            assertEquals(HttpMethod.Post, req.method)
            assertEquals("/incloud/api/v2/telemedicine_centers/$center/report_requests/$request/unlock", req.url.encodedPath)
            assertEquals("Bearer t1", req.headers[HttpHeaders.Authorization])
            val body = Json.parseToJsonElement((req.body as TextContent).text).jsonObject
            assertEquals("wrong patient", body["unlockReason"]?.jsonPrimitive?.content)
            respond("{}", HttpStatusCode.OK, json)
        }

        val result = api(engine).unlockReportRequest(center, request, "wrong patient")

        assertTrue(result.isSuccess, result.toString())
    }

    @Test
    fun linkingUsesTheCodeOnlyWhenGivenAndDecodesEndpointErrors() = runTest {
        val paths = mutableListOf<String>()
        val engine = MockEngine { req ->
            paths += req.url.encodedPath
            // Only the request that carries the code "ABC" is answered with 409 and an
            // AlreadyLinked body.
            if (req.url.encodedPath.endsWith("/ABC/")) {
                respond("""{"type":"AlreadyLinked"}""", HttpStatusCode.Conflict, json)
            } else {
                respond("""{"organizationId":"$org"}""", HttpStatusCode.OK, json)
            }
        }
        val api = api(engine)

        // With a null code the path ends at link_telemedicine_center/; with "ABC" the code follows
        // as one more segment with a trailing slash.
        val linked = api.linkTelemedicineCenter(org, null)
        val refused = api.linkTelemedicineCenter(org, "ABC")

        assertEquals(org, linked.success?.organizationId)
        assertEquals(LinkTelemedicineCenterResult.Error.AlreadyLinked, refused.endpointError)
        assertEquals(
            listOf(
                "/incloud/api/v2/organizations/$org/link_telemedicine_center/",
                "/incloud/api/v2/organizations/$org/link_telemedicine_center/ABC/",
            ),
            paths,
        )
    }

    @Test
    fun anUnauthorizedAnswerRefreshesTheTokenOnceAndThenGivesUp() = runTest {
        val seen = mutableListOf<String?>()
        val engine = MockEngine { req ->
            seen += req.headers[HttpHeaders.Authorization]
            // Every request is refused, the retried one included.
            respond("", HttpStatusCode.Unauthorized, headersOf(HttpHeaders.WWWAuthenticate, "Bearer"))
        }
        val tokens = Tokens(AccessToken("old", "r1"), AccessToken("new", "r2"))

        val result = api(engine, tokens).getMyTelemedicineCenters()

        assertIs<ApiError.Unauthorized>(result.error)
        // The first request carries the old token and the single retry carries the refreshed one;
        // the second 401 leads to no further refresh.
        assertEquals(listOf<String?>("Bearer old", "Bearer new"), seen)
        assertEquals(1, tokens.refreshes)
    }

    @Test
    fun networkAndUnreadableAnswersBecomeTheirOwnErrors() = runTest {
        var call = 0
        val engine = MockEngine {
            // The first call throws before any answer; the second gets a 200 whose body is not
            // JSON.
            if (call++ == 0) throw java.io.IOException("no route") else respond("not json", HttpStatusCode.OK, json)
        }
        val api = api(engine)

        val offline = api.getPendingRecordsToBeReported()
        val garbled = api.getPendingRecordsToBeReported()

        assertIs<ApiError.NetworkError>(offline.error)
        val parseError = assertIs<ApiError.ParseError>(garbled.error)
        // ParseError keeps the HTTP status and the raw body text.
        assertEquals(200, parseError.status)
        assertEquals("not json", parseError.body)
    }
}
