/*
 * The client runs against a Ktor CIO server on an OS-chosen port of 127.0.0.1. The server writes
 * two fixed SSE frames and records every call as a string. One test decodes a notification and a
 * retraction from the stream. It then checks that a later stream sends Last-Event-ID and the
 * registered FCM token. Another test expects refused calls to throw. The last expects the push
 * payload parsers to return null for input that does not decode.
 */
package vet.inpulse.notifier

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class NotificationsClientTest {
    /**
     * The id 7 matches the SSE id that comes before this payload on the stream, and the test
     * asserts on the title, body and recordId.
     */
    private val notificationJson =
        """{"id":7,"collapseKey":"report","payload":{"recordId":"r1"},"defaultLocale":"en","translations":{"en":{"title":"Ready","body":"Report ready"}},"extra":1}"""

    /** Runs [block] against a notifier served on 127.0.0.1; [accept] false refuses every call. */
    private fun withServer(accept: Boolean = true, block: suspend (baseUrl: String, calls: MutableList<String>) -> Unit) = runBlocking {
        val calls = mutableListOf<String>()
        // Port 0 lets the OS choose a free port, which is read back through resolvedConnectors
        // once the server is running.
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/notifier/devices") {
                    calls += "POST devices ${call.receiveText()}"
                    call.respond(if (accept) HttpStatusCode.NoContent else HttpStatusCode.Unauthorized)
                }
                get("/notifier/events") {
                    // A missing header is recorded as null, which is why the first stream's record
                    // reads last=null fcm=null.
                    calls += "GET events last=${call.request.headers[HttpHeaders.LastEventID]} fcm=${call.request.headers["X-FCM-Token"]}"
                    if (!accept) return@get call.respond(HttpStatusCode.Unauthorized)
                    // The response ends when this block returns, so the client's stream closes
                    // after two frames and toList completes.
                    call.respondTextWriter(ContentType.Text.EventStream) {
                        write("id: 7\ndata: $notificationJson\n\n")
                        // Only this frame has an event name, so it is decoded as a Retraction and
                        // the first frame as a Notification.
                        write("id: 8\nevent: retraction\ndata: {\"id\":8,\"retractsIds\":[7]}\n\n")
                    }
                }
            }
        }.start(wait = false)
        try {
            val port = server.engine.resolvedConnectors().first().port
            // The base URL ends with a slash, and the client trims it so requests reach
            // /notifier/devices and /notifier/events.
            block("http://127.0.0.1:$port/notifier/", calls)
        } finally {
            server.stop(0, 0)
        }
    }

    @Test
    fun `stream frames decode to notifications and retractions and resume from the cursor`() = withServer { baseUrl, calls ->
        val client = NotificationsClient(HttpClient(OkHttp), baseUrl)

        // A null lastEventId sends no Last-Event-ID header, and no token has been registered yet,
        // so neither header is sent.
        val events = client.events(lastEventId = null).toList()
        val delivered = events[0] as StreamEvent.Delivered
        assertEquals(7u, delivered.notification.id)
        assertEquals("Report ready", delivered.notification.translations.getValue("en").body)
        assertEquals(JsonPrimitive("r1"), delivered.notification.payload.jsonObject["recordId"])
        assertEquals(Retraction(id = 8u, retractsIds = listOf(7u)), (events[1] as StreamEvent.Retracted).retraction)

        // Registering first stores the token, so the next stream carries it as X-FCM-Token.
        client.registerDeviceToken("fcm-1", "pt")
        client.events(lastEventId = 8u).toList()

        assertEquals(
            listOf(
                "GET events last=null fcm=null",
                """POST devices {"token":"fcm-1","locale":"pt"}""",
                "GET events last=8 fcm=fcm-1",
            ),
            calls,
        )
    }

    @Test
    fun `a refused token registration or stream is an error`() = withServer(accept = false) { baseUrl, calls ->
        val client = NotificationsClient(HttpClient(OkHttp), baseUrl)
        assertFailsWith<Exception> { client.registerDeviceToken("fcm-1", null) }
        assertFailsWith<Exception> { client.events(lastEventId = null).toList() }
        // Both calls are recorded, so each failure comes from the 401 the server returned and not
        // from a route that was never reached.
        assertEquals(2, calls.size)
    }

    @Test
    fun `push payloads that do not decode give null`() {
        assertEquals(7u, parsePushPayload(notificationJson)?.id)
        // An id of -1 cannot decode into the unsigned id field, so the whole payload gives null.
        assertNull(parsePushPayload("""{"id":-1,"payload":{},"defaultLocale":"en","translations":{}}"""))
        assertNull(parseRetractionPayload("not json"))
    }
}
