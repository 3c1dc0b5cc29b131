/*
 * Tests StreamChatApiKtor against a MockEngine, covering three things: the shape of a channel
 * query, renewal of a rejected token with a retry, and mapping of an error status to
 * StreamChatApiException. CountingTokenProvider hands out tokens from a fixed list by index and
 * counts renewals, so a test can check which token each request carried. Each test builds its
 * engine, then a StreamChatApiKtor over it, makes one call and asserts on the requests seen and
 * the Result returned.
 */
package vet.inpulse.chat.api.impl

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
import vet.inpulse.chat.api.model.request.StreamChatMessageLimit
import vet.inpulse.chat.api.model.request.StreamChatQueryChannelRequest
import vet.inpulse.chat.api.token.ChatTokenProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class StreamChatApiKtorTest {

    private val jsonHeaders = headersOf(HttpHeaders.ContentType, "application/json")

    /**
     * loadToken returns tokens[issued], and newToken increments issued before indexing. With
     * ["old","new"], the first load gives "old" and one renewal gives "new" with issued at 1. A
     * second renewal would index past the end of the list and throw.
     */
    private class CountingTokenProvider(private val tokens: List<String>) : ChatTokenProvider {
        var issued = 0
        override suspend fun newToken(): String = tokens[++issued]
        override fun loadToken(): String = tokens[issued]
    }

    @Test
    fun queryChannelPostsToTheChannelWithKeyAndToken() = runTest {
        val engine = MockEngine { request ->
            assertEquals(HttpMethod.Post, request.method)
            assertEquals("/channels/messaging/abc/query", request.url.encodedPath)
            assertEquals("key-1", request.url.parameters["api_key"])
            assertEquals("jwt", request.headers["stream-auth-type"])
            assertEquals("Bearer t0", request.headers[HttpHeaders.Authorization])
            val body = (request.body as TextContent).text
            // StreamChatMessageLimit(0, 20) is expected to encode as a nested "messages" object
            // holding offset and limit.
            assertTrue(body.contains("\"messages\":{\"offset\":0,\"limit\":20}"), body)
            respond("""{"messages":[],"members":[]}""", HttpStatusCode.OK, jsonHeaders)
        }
        // The root ends in a slash, so the relative path resolves to
        // /channels/messaging/abc/query.
        val api = StreamChatApiKtor(HttpClient(engine), "key-1", CountingTokenProvider(listOf("t0")), Url("http://127.0.0.1/"))

        val result = api.queryChannel("messaging", "abc", StreamChatQueryChannelRequest(null, true, StreamChatMessageLimit(0, 20)))

        assertTrue(result.isSuccess, result.toString())
        assertEquals(emptyList(), result.getOrThrow().messages)
    }

    @Test
    fun anExpiredTokenIsRenewedOnceAndTheCallRetried() = runTest {
        val seenTokens = mutableListOf<String?>()
        val engine = MockEngine { request ->
            seenTokens += request.headers[HttpHeaders.Authorization]
            // Only requests carrying "old" are rejected. The WWW-Authenticate Bearer header marks
            // the 401 as a bearer challenge, which triggers the refresh.
            if (request.headers[HttpHeaders.Authorization] == "Bearer old") {
                respond("""{"code":40}""", HttpStatusCode.Unauthorized, headersOf(HttpHeaders.WWWAuthenticate, "Bearer"))
            } else {
                respond("""{"duration":"1ms"}""", HttpStatusCode.Created, jsonHeaders)
            }
        }
        val tokens = CountingTokenProvider(listOf("old", "new"))
        val api = StreamChatApiKtor(HttpClient(engine), "key-1", tokens, Url("http://127.0.0.1/"))

        val result = api.markChannelAsRead(
            vet.inpulse.chat.api.model.request.StreamChatMarkChannelReadRequest(emptyMap(), upstreamUser(), "u1")
        )

        assertTrue(result.isSuccess, result.toString())
        // Exactly two requests are expected: the original with "old" and one retry with "new".
        assertEquals(listOf<String?>("Bearer old", "Bearer new"), seenTokens)
        // The count of 1 shows newToken was called once, not once per request.
        assertEquals(1, tokens.issued)
    }

    @Test
    fun anErrorStatusComesBackAsAFailedResult() = runTest {
        // Every request gets 404, so the assertions below rest on the error mapping alone.
        val engine = MockEngine { respond("""{"message":"channel missing"}""", HttpStatusCode.NotFound, jsonHeaders) }
        val api = StreamChatApiKtor(HttpClient(engine), "key-1", CountingTokenProvider(listOf("t0")), Url("http://127.0.0.1/"))

        val error = api.deleteMessage("m1", hard = true).exceptionOrNull()

        val apiError = assertIs<StreamChatApiException>(error)
        assertEquals(404, apiError.status)
        assertTrue(apiError.body.contains("channel missing"))
    }

    private fun upstreamUser() = vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto(
        id = "u1", image = "", language = "pt", privacy_settings = null, role = "user",
        teams = emptyList(), display_name = "Ana", email = "ana@example.com",
    )
}
