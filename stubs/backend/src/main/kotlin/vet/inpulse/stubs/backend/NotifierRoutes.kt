/*
 * Keeps notifier and analytics state in the shared store. Creating or retracting a notification
 * appends a frame under the next lastFrameId, then copies that id into b.lastFrameId, which the
 * /events loop waits on. Each stream sends the frames after its last sent id that are broadcast
 * (null recipients) or list the user, or a keep-alive comment when there are none, then waits up
 * to KEEP_ALIVE_MS for a newer id. A retraction only targets frames without an event and reuses
 * their recipients. Analytics calls need a non-empty Basic user as the write key and are stored
 * with their kind and receipt time.
 */
package vet.inpulse.stubs.backend

import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.cacheControl
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.writeStringUtf8
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Below the 10 s read timeout of the program's HTTP client (OkHttp's default), so an idle stream stays open. */
private const val KEEP_ALIVE_MS = 5_000L

/**
 * Notifier (notifierBaseUrl): devices register their push token, and each signed-in user reads an
 * event stream (server-sent events) of the notifications meant for them: "id: N" and "data: json"
 * for a Notification, "event: retraction" for a Retraction. Notifications are created with
 * POST /notifications (CreateNotificationRequest) and withdrawn with DELETE /notifications/{id}.
 */
fun Route.notifierRoutes(backend: () -> Backend) {
    route("/notifier") {
        post("/devices") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val body = runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            val token = body?.string("token") ?: return@post call.respondError(HttpStatusCode.BadRequest, "token is required")
            b.store.write { s -> s.devices[token] = DeviceToken(user.id, body.string("locale"), b.now()) }
            call.respondJson(buildJsonObject { put("token", token) })
        }

        post("/notifications") {
            val b = backend()
            call.bearerUser(b) ?: return@post
            val body = runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            val translations = body?.get("translations") as? JsonObject
            val defaultLocale = body?.string("defaultLocale")
            if (body == null || translations == null || defaultLocale == null || defaultLocale !in translations) {
                return@post call.respondError(HttpStatusCode.BadRequest, "defaultLocale and its translation are required")
            }
            val broadcast = body.flag("broadcast")
            val recipients = (body["recipients"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
            val id = b.store.write { s ->
                val id = ++s.lastFrameId
                s.notifications += NotificationFrame(id, if (broadcast) null else recipients, null, buildJsonObject {
                    put("id", id)
                    put("collapseKey", body["collapseKey"] ?: JsonPrimitive(null as String?))
                    put("payload", body["payload"] ?: JsonObject(emptyMap()))
                    put("defaultLocale", defaultLocale)
                    put("translations", translations)
                })
                id
            }
            b.lastFrameId.value = b.store.read { it.lastFrameId }
            call.respondJson(buildJsonObject { put("id", id) }, HttpStatusCode.Created)
        }

        delete("/notifications/{id}") {
            val b = backend()
            call.bearerUser(b) ?: return@delete
            val target = call.parameters["id"]?.toLongOrNull()
            val done = b.store.write { s ->
                val original = s.notifications.firstOrNull { it.id == target && it.event == null } ?: return@write false
                val id = ++s.lastFrameId
                s.notifications += NotificationFrame(id, original.recipients, "retraction", buildJsonObject {
                    put("id", id)
                    put("retractsIds", JsonArray(listOf(JsonPrimitive(original.id))))
                    put("collapseKey", original.data["collapseKey"] ?: JsonPrimitive(null as String?))
                })
                true
            }
            if (!done) return@delete call.respondError(HttpStatusCode.NotFound, "No such notification")
            b.lastFrameId.value = b.store.read { it.lastFrameId }
            call.respondJson(buildJsonObject { put("retracted", target) })
        }

        // Frames after Last-Event-ID (all kept frames without it), then new ones as they come.
        get("/events") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            var lastSent = call.request.header(HttpHeaders.LastEventID)?.toLongOrNull() ?: 0L
            call.response.cacheControl(CacheControl.NoCache(null))
            call.respondBytesWriter(ContentType.Text.EventStream) {
                while (true) {
                    val (frames, seen) = b.store.read { s ->
                        s.notifications.filter { it.id > lastSent && (it.recipients == null || user.id in it.recipients) } to s.lastFrameId
                    }
                    for (frame in frames) {
                        frame.event?.let { writeStringUtf8("event: $it\n") }
                        writeStringUtf8("id: ${frame.id}\ndata: ${frame.data}\n\n")
                        lastSent = frame.id
                    }
                    if (frames.isEmpty()) writeStringUtf8(": keep-alive\n\n")
                    flush()
                    withTimeoutOrNull(KEEP_ALIVE_MS) { b.lastFrameId.first { it > seen } }
                }
            }
        }
    }
}

/** Analytics (analyticsBaseUrl): Segment-style calls with the write key as Basic user; events are kept. */
fun Route.analyticsRoutes(backend: () -> Backend) {
    post("/analytics/v1/{call}") {
        val b = backend()
        val kind = call.parameters["call"]
        if (kind !in setOf("identify", "track", "page", "screen", "group", "batch")) {
            return@post call.respondError(HttpStatusCode.NotFound, "No such call")
        }
        val writeKey = call.request.header(HttpHeaders.Authorization)
            ?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
            ?.let { runCatching { Base64.getDecoder().decode(it.substring(6).trim()).decodeToString().substringBefore(':') }.getOrNull() }
        if (writeKey.isNullOrEmpty()) return@post call.respondError(HttpStatusCode.Unauthorized, "Write key required")
        val event = runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?: return@post call.respondError(HttpStatusCode.BadRequest, "JSON object expected")
        b.store.write { s ->
            s.analyticsEvents += JsonObject(event + mapOf("call" to JsonPrimitive(kind), "receivedAt" to JsonPrimitive(b.now())))
        }
        call.respondJson(buildJsonObject { put("success", true) })
    }
}
