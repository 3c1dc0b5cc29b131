/*
 * Tests the chat client against a Ktor MockEngine that answers with canned JSON, checking how a
 * channel query becomes per-message statuses and how a text message is sent. The user and message
 * helpers build the JSON the engine returns, and client wires a StreamChatClientImpl to that
 * engine with "me" as the own user id. Each test builds its engine first, then calls the client
 * and asserts both on what the engine received and on what the client returned.
 */
package vet.inpulse.chat.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.test.runTest
import vet.inpulse.chat.api.token.ConstantChatTokenProvider
import vet.inpulse.chat.client.models.StreamChatMessageStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class StreamChatClientImplTest {

    private val jsonHeaders = headersOf(HttpHeaders.ContentType, "application/json")

    private fun user(id: String) =
        """{"id":"$id","banned":false,"online":true,"role":"user","email":"$id@example.com","display_name":"$id"}"""

    private fun message(id: String, from: String, at: String) = """{
        "id":"$id","cid":"messaging:room","text":"text $id","html":"","type":"regular",
        "created_at":"$at","updated_at":"$at","attachments":[],"latest_reactions":[],"mentioned_users":[],
        "deleted_reply_count":0,"reply_count":0,"silent":false,"user":${user(from)}}"""

    private fun client(engine: MockEngine) = StreamChatClientImpl(
        myselfId = "me",
        tokenProvider = ConstantChatTokenProvider("token"),
        httpClient = HttpClient(engine),
        apiKey = "key",
        rootUrl = Url("http://127.0.0.1/"),
    )

    @Test
    fun ownMessagesAreReadUpToWhatTheOthersHaveRead() = runTest {
        val engine = MockEngine { request ->
            assertEquals("/channels/messaging/room/query", request.url.encodedPath)
            respond(
                """{
                "messages":[
                    ${message("m1", "me", "2026-01-01T10:00:00Z")},
                    ${message("m2", "vet", "2026-01-01T10:01:00Z")},
                    ${message("m3", "me", "2026-01-01T10:02:00Z")}
                ],
                "read":[{"user":${user("vet")},"unread_messages":0,"last_read":null,"last_read_message_id":"m2"}]
                }""",
                HttpStatusCode.OK, jsonHeaders,
            )
        }

        val messages = client(engine).getMessages("messaging:room").getOrThrow()

        // m1 is the client's own message from before vet's read mark, so it is Read. m2 comes from
        // vet, so it is Received. m3 is the client's own message, sent at 10:02 after the mark at
        // m2, so it stays Sent.
        assertEquals(
            listOf(StreamChatMessageStatus.Read, StreamChatMessageStatus.Received, StreamChatMessageStatus.Sent),
            messages.map { it.status },
        )
        assertEquals(listOf("me", "vet", "me"), messages.map { it.fromId })
    }

    @Test
    fun sendingKeepsTheCallersMessageIdAndRejectsABadChannelId() = runTest {
        var sentBody = ""
        val engine = MockEngine { request ->
            assertEquals("/channels/messaging/room/message", request.url.encodedPath)
            // The cast assumes the client hands the body to Ktor as serialized text, so the JSON
            // can be searched as a string.
            sentBody = (request.body as TextContent).text
            respond("""{"duration":"1ms","message":${message("retry-1", "me", "2026-01-01T10:00:00Z")}}""", HttpStatusCode.Created, jsonHeaders)
        }
        val client = client(engine)

        val id = client.sendTextMessage("messaging:room", "hello", messageId = "retry-1")

        // The returned id must equal the caller's messageId, so a retried send reuses the same id
        // instead of getting a fresh one.
        assertEquals("retry-1", id)
        assertTrue(sentBody.contains("\"id\":\"retry-1\"") && sentBody.contains("\"text\":\"hello\""), sentBody)
        // "no-separator" has no colon to split into type and id, so the client is expected to
        // throw before any request is made.
        assertFailsWith<IllegalArgumentException> { client.sendTextMessage("no-separator", "hello") }
    }
}
