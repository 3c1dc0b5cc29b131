/*
 * NotificationRepository runs over a real NotificationsClient, a local CIO server and a
 * NotificationStore database in a temporary directory, with a fixed FCM token and locale. The
 * tests check that connecting registers the token, stores streamed notifications and applies
 * retractions. They check that the repository reconnects from the last event id, and that a
 * failure which shouldRetry rejects ends the connection. They also check that push payloads,
 * retraction payloads and the seen and clear calls change the store. Lifecycle binding must
 * connect in the foreground and disconnect only after a background grace period.
 */
package vet.inpulse.notifier.repository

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.notifier.NotificationsClient
import vet.inpulse.notifier.storage.DatabaseDriverFactory
import vet.inpulse.notifier.storage.NotificationStore
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class NotificationRepositoryTest {
    /**
     * The collapseKey field is written only when one is given, and the English title and body are
     * T and B followed by the id, so assertions can match them.
     */
    private fun notificationJson(id: Int, collapseKey: String? = null) =
        """{"id":$id,${collapseKey?.let { "\"collapseKey\":\"$it\"," } ?: ""}"payload":{},"defaultLocale":"en","translations":{"en":{"title":"T$id","body":"B$id"}}}"""

    /**
     * Used as the receiver of block, so tests use repository, requests and scope directly.
     */
    private class Env(val repository: NotificationRepository, val requests: List<String>, val scope: CoroutineScope)

    /**
     * Serves the notifier on 127.0.0.1: the first stream sends notifications 5 and 7 and a
     * retraction of 5, then closes; later streams stay open and send nothing. [accept] false
     * refuses every call.
     */
    private fun withRepository(
        reconnect: ReconnectConfig? = ReconnectConfig(initialDelay = 20.milliseconds, maxDelay = 40.milliseconds),
        accept: Boolean = true,
        block: suspend Env.() -> Unit,
    ) = runBlocking {
        /**
         * Server handlers and the test's polling loops use the list from different threads, so
         * every add and read is synchronized.
         */
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                post("/notifier/devices") {
                    requests += "register ${call.receiveText()}"
                    call.respond(if (accept) HttpStatusCode.NoContent else HttpStatusCode.Unauthorized)
                }
                get("/notifier/events") {
                    // This is checked before the call's own entry is added, so only the first
                    // events request of a run gets the three frames.
                    val first = requests.none { it.startsWith("events") }
                    requests += "events last=${call.request.headers[HttpHeaders.LastEventID]} fcm=${call.request.headers["X-FCM-Token"]}"
                    if (!accept) return@get call.respond(HttpStatusCode.Unauthorized)
                    call.respondTextWriter(ContentType.Text.EventStream) {
                        if (first) {
                            write("id: 5\ndata: ${notificationJson(5)}\n\n")
                            write("id: 7\ndata: ${notificationJson(7)}\n\n")
                            write("id: 8\nevent: retraction\ndata: {\"id\":8,\"retractsIds\":[5]}\n\n")
                        } else {
                            // Flushing starts the response, and awaitCancellation then holds the
                            // stream open without frames until the client leaves or the server
                            // stops.
                            flush()
                            awaitCancellation()
                        }
                    }
                }
            }
        }.start(wait = false)
        val dir = Files.createTempDirectory("nots")
        /**
         * SupervisorJob keeps one failed repository coroutine from cancelling the others, and the
         * scope is cancelled in the finally block.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val port = server.engine.resolvedConnectors().first().port
            val repository = NotificationRepository(
                client = NotificationsClient(HttpClient(OkHttp), "http://127.0.0.1:$port/notifier"),
                store = NotificationStore.create(DatabaseDriverFactory, dir.resolve("nots-u.db").toString()),
                scope = scope,
                fcmTokenProvider = object : FcmTokenProvider {
                    override suspend fun getFcmToken() = "fcm-1"
                    override suspend fun getLocale() = "pt"
                },
                reconnect = reconnect,
            )
            // The 20 s timeout bounds the polling loops in each test, so a state that is never
            // reached fails the test instead of hanging it.
            withTimeout(20_000) { Env(repository, requests, scope).block() }
        } finally {
            // The scope is cancelled before the server stops, so the repository's coroutines end
            // before their connections are cut.
            scope.cancel()
            server.stop(0, 0)
            // The temporary directory holds the database file, which is deleted with it.
            dir.toFile().deleteRecursively()
        }
    }

    @Test
    fun `connect stores streamed events and reconnects after the last stored one`() = withRepository {
        repository.connect()
        // Waits until the store holds exactly notification 7: 5 was stored and then removed by the
        // retraction frame 8.
        assertEquals(listOf(7u), repository.observeAll().first { it.map { n -> n.id } == listOf(7u) }.map { it.id })
        // Polls until a second events request arrives, which shows the repository reconnected
        // after the first stream closed.
        while (requests.count { it.startsWith("events") } < 2) delay(10)
        assertTrue(repository.isConnected)

        repository.disconnect()
        assertFalse(repository.isConnected)
        // A registration comes before each stream. The reconnect resumes from 8, the id of the
        // retraction frame, so retraction frames also move the cursor.
        assertEquals(
            listOf(
                """register {"token":"fcm-1","locale":"pt"}""",
                "events last=null fcm=fcm-1",
                """register {"token":"fcm-1","locale":"pt"}""",
                "events last=8 fcm=fcm-1",
            ),
            requests.toList(),
        )
    }

    @Test
    fun `a failure that must not be retried ends the connection`() = withRepository(
        reconnect = ReconnectConfig(initialDelay = 20.milliseconds, maxDelay = 40.milliseconds, shouldRetry = { false }),
        accept = false,
    ) {
        // join returns when the connection job ends: the registration gets 401, and shouldRetry
        // returning false stops any retry.
        repository.connect().join()
        assertFalse(repository.isConnected)
        // Only the registration is recorded, because its failure ends the connection before the
        // events stream is requested.
        assertEquals(1, requests.size)
    }

    @Test
    fun `push payloads, mark read, mark all and clear act on the local store`() = withRepository {
        assertTrue(repository.onPushReceived(notificationJson(1)))
        assertTrue(repository.onPushReceived(notificationJson(2, collapseKey = "c")))
        // A payload that does not parse is rejected with false and stores nothing.
        assertFalse(repository.onPushReceived("{not json"))
        assertEquals("B1", repository.get(1u)?.translations?.get("en")?.body)

        repository.markSeen(2u)
        // Marking 2 seen leaves only 1 unseen.
        assertEquals(listOf(1u), repository.observeUnseen().first().map { it.id })
        repository.markAllSeen()
        assertEquals(emptyList(), repository.observeUnseen().first())

        // retractsIds is empty, yet notification 2 is removed because it shares collapseKey c,
        // which the check on the next lines shows.
        assertTrue(repository.onRetractionReceived("""{"id":3,"retractsIds":[],"collapseKey":"c"}"""))
        // A JSON array is not a retraction object, so it is rejected with false.
        assertFalse(repository.onRetractionReceived("[]"))
        assertEquals(listOf(1u), repository.observeAll().first().map { it.id })

        repository.clear()
        assertEquals(emptyList(), repository.observeAll().first())
    }

    @Test
    fun `the lifecycle connects in foreground and disconnects only after the grace period`() = withRepository {
        val lifecycle = MutableStateFlow(AppLifecycleState.BACKGROUND)
        val source = object : AppLifecycleSource {
            override val state = lifecycle
        }
        // The 300 ms grace period sets how long the repository stays connected after the app moves
        // to the background.
        val binder = repository.bindToLifecycle(source, scope, backgroundGracePeriod = 300.milliseconds)

        lifecycle.value = AppLifecycleState.FOREGROUND
        while (!repository.isConnected) delay(10)
        lifecycle.value = AppLifecycleState.BACKGROUND
        delay(50)
        // The app was in the background for only 50 ms, so no disconnect is due yet.
        lifecycle.value = AppLifecycleState.FOREGROUND
        delay(400)
        // The 400 ms wait runs past the end of the grace period that would have started at the
        // earlier switch to background, so staying connected shows that returning to the
        // foreground cancelled that pending disconnect.
        assertTrue(repository.isConnected)

        lifecycle.value = AppLifecycleState.BACKGROUND
        // The loop ends only once the grace period has passed and the repository has disconnected,
        // and the outer timeout bounds the wait.
        while (repository.isConnected) delay(10)
        binder.unbind()
    }
}
