/*
 * Exercises the analytics client end to end against a mocked HTTP engine: events are stored
 * through the public tracking calls, then uploadTracks posts them and the test inspects what was
 * sent. The engine appends every request to the shared sent list and answers with the current
 * status, so a test can make the server refuse an upload. One Analytics instance serves every
 * test, so each test first calls drain to push out leftover events and clear the record. It then
 * uses queue, so uploading starts only once its own events are stored.
 */
package vet.inpulse.analytics

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toOkioPath
import vet.inpulse.analytics.api.SegmentApiConfig
import java.nio.file.Files
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant

class AnalyticsTest {
    private class Sent(val method: HttpMethod, val url: String, val auth: String?, val body: JsonObject)

    companion object {
        /**
         * Written by the mock engine on every request and cleared by drain, so it holds only the
         * requests of the running test.
         */
        private val sent = mutableListOf<Sent>()
        /**
         * Read at each request; a test sets it to a server error to simulate a refused upload and
         * back to OK afterwards.
         */
        private var status = HttpStatusCode.OK

        /** One instance per JVM, as in the app; uploads are only started by the tests. */
        private val analytics: Analytics by lazy {
            val engine = MockEngine { request ->
                sent += Sent(
                    request.method,
                    request.url.toString(),
                    request.headers[HttpHeaders.Authorization],
                    Json.parseToJsonElement(request.body.toByteArray().decodeToString()).jsonObject,
                )
                respond("", status)
            }
            Analytics.init(
                settings = AnalyticsSettings(
                    app = AppInfo("inpulse", "26.4.4"),
                    session = SessionInfo("s", Instant.fromEpochSeconds(1_700_000_000)),
                    os = OsInfo("Linux", "6.1"),
                    device = DeviceInfo("desktop", "acme", "pc"),
                    location = null,
                    apiConfig = SegmentApiConfig(Url("https://analytics.example.test/v1"), "write-key"),
                ),
                httpClient = HttpClient(engine),
                dbFolder = Files.createTempDirectory("analytics").toOkioPath(),
                workerManagerFactory = object : WorkManagerInstanceFactory {
                    override fun getWorkManagerInstance() = object : AnalyticsWorkManager {
                        override fun install() = Unit
                    }
                },
            )
        }
    }

    /** Runs [track] and waits until its [count] events are stored. */
    private fun queue(count: Int, track: Analytics.() -> Unit) = runBlocking {
        // Started undispatched so the collector is subscribed before track runs and sees the
        // emissions it causes; take(count) ends the collection after the count-th stored event.
        val stored = async(start = CoroutineStart.UNDISPATCHED) { analytics.eventStream.take(count).toList() }
        analytics.track()
        stored.await()
    }

    private fun drain() = runBlocking {
        status = HttpStatusCode.OK
        // A batch size of 1000 sends what earlier tests left behind in one call.
        analytics.uploadTracks(1000)
        sent.clear()
    }

    @Test
    fun `queued events go out in one batch post and leave the queue`() {
        drain()
        queue(4) {
            screen("Home")
            setUser("u1", "Ann", null)
            page("Reports", mapOf("tab" to "ecg"))
            event("pdf_exported", mapOf("kind" to "ecg"))
        }

        assertEquals(Result.success(true), runBlocking { analytics.uploadTracks() })
        val post = sent.single()
        assertEquals(HttpMethod.Post, post.method)
        assertEquals("https://analytics.example.test/v1/batch", post.url)
        // Basic authentication with the write key as user name and an empty password, hence the
        // trailing colon.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("write-key:".toByteArray()), post.auth)
        val batch = post.body.getValue("batch").jsonArray.map { it.jsonObject }
        // Batch order follows call order, and setUser is sent with type identify.
        assertEquals(listOf("screen", "identify", "page", "track"), batch.map { it.getValue("type").jsonPrimitive.content })
        // Only the event before setUser lacks a user id, so it is checked for an anonymous id; the
        // three after it carry u1.
        assertTrue(batch[0].getValue("anonymousId").jsonPrimitive.content.isNotEmpty())
        assertEquals(listOf("u1", "u1", "u1"), batch.drop(1).map { it.getValue("userId").jsonPrimitive.content })
        assertEquals("Home", batch[0].getValue("name").jsonPrimitive.content)
        assertEquals("Ann", batch[1].getValue("traits").jsonObject.getValue("name").jsonPrimitive.content)
        assertEquals("ecg", batch[2].getValue("properties").jsonObject.getValue("tab").jsonPrimitive.content)
        assertEquals("pdf_exported", batch[3].getValue("event").jsonPrimitive.content)
        // The shared context comes from the AppInfo passed at init.
        assertEquals("inpulse", post.body.getValue("context").jsonObject.getValue("app").jsonObject.getValue("name").jsonPrimitive.content)

        // A second upload finds the queue empty: it still succeeds but sends no request, so sent
        // keeps one entry.
        assertEquals(Result.success(true), runBlocking { analytics.uploadTracks() })
        assertEquals(1, sent.size)
    }

    @Test
    fun `a refused upload keeps the events for the next one`() {
        drain()
        queue(2) {
            screen("Settings")
            screen("About")
        }

        status = HttpStatusCode.InternalServerError
        // A refused post yields success(false) rather than a failure, and with batchSize 1 only
        // the oldest event, Settings, was in it.
        assertEquals(Result.success(false), runBlocking { analytics.uploadTracks(batchSize = 1) })
        status = HttpStatusCode.OK
        assertEquals(Result.success(true), runBlocking { analytics.uploadTracks(batchSize = 1) })
        assertEquals(Result.success(true), runBlocking { analytics.uploadTracks(batchSize = 1) })

        val names = sent.map { it.body.getValue("batch").jsonArray.single().jsonObject.getValue("name").jsonPrimitive.content }
        // Settings appears twice, once refused and once accepted, before About, so the refused
        // event stayed first in line.
        assertEquals(listOf("Settings", "Settings", "About"), names)
    }

    @Test
    fun `nothing is queued while analytics is disabled`() {
        drain()
        analytics.setIsDisabled(true)
        // The finally re-enables analytics even if screen throws, so later tests on the shared
        // instance are not left disabled.
        try {
            analytics.screen("Hidden")
        } finally {
            analytics.setIsDisabled(false)
        }
        queue(1) { screen("Shown") }

        runBlocking { analytics.uploadTracks() }
        // Only Shown reaches the batch, so the call made while disabled stored nothing.
        assertEquals(listOf("Shown"), sent.single().body.getValue("batch").jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content })
    }
}
