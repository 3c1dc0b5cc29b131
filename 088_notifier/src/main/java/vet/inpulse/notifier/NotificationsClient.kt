package vet.inpulse.notifier

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.plugins.sse.sse
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Client of the notifier server at [baseUrl]: registers the device's FCM token and streams
 * notification and retraction frames as server-sent events.
 *
 * Default SSE events carry a [Notification], [SSE_RETRACTION_EVENT] events a [Retraction]; the
 * event id is the frame id, sent back as Last-Event-ID so the server resumes after it.
 */
class NotificationsClient(
    httpClient: HttpClient,
    baseUrl: String,
) {
    /**
     * config gives a separate client with SSE installed and leaves httpClient as it was.
     */
    private val client = httpClient.config { install(SSE) }
    private val baseUrl = baseUrl.trimEnd('/')

    /** The last registered token, sent with the event stream so the server knows this device is live. */
    @Volatile private var fcmToken: String? = null

    suspend fun registerDeviceToken(token: String, locale: String?) {
        client.post("$baseUrl/devices") {
            // A non-2xx reply throws here, so fcmToken is set only after a successful
            // registration.
            expectSuccess = true
            contentType(ContentType.Application.Json)
            setBody(notificationsJson.encodeToString(RegisterDeviceTokenRequest.serializer(), RegisterDeviceTokenRequest(token, locale)))
        }
        fcmToken = token
    }

    /** Streams frames after [lastEventId] (all kept frames when null) until the server closes the stream. */
    fun events(lastEventId: UInt?): Flow<StreamEvent> = flow {
        client.sse("$baseUrl/events", request = {
            lastEventId?.let { header(HttpHeaders.LastEventID, it.toString()) }
            fcmToken?.let { header(FCM_TOKEN_HEADER, it) }
        }) {
            incoming.collect { event ->
                val data = event.data ?: return@collect
                // Any event name other than the retraction one is decoded as a Notification. A
                // payload that does not decode throws, which ends the flow.
                when (event.event) {
                    SSE_RETRACTION_EVENT -> emit(StreamEvent.Retracted(notificationsJson.decodeFromString(Retraction.serializer(), data)))
                    else -> emit(StreamEvent.Delivered(notificationsJson.decodeFromString(Notification.serializer(), data)))
                }
            }
        }
    }
}
