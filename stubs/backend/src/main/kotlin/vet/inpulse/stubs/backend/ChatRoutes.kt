/*
 * Serves part of the Stream Chat REST API from this program's own state. Unlike Stream Chat, which
 * requires an api_key query parameter and a Stream-Auth-Type header, neither is read here, and
 * chat tokens are checked with this server's own token signer.
 */
package vet.inpulse.stubs.backend

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A chat message; deletedAt set = soft-deleted (kept, shown as deleted). */
@Serializable
data class ChatMessage(val id: String, val userId: String, var text: String, val createdAt: Long, var updatedAt: Long, var deletedAt: Long? = null)

/** A chat channel ("type:id"), its members, messages in order and each member's last read message. */
@Serializable
data class ChatChannel(
    val type: String,
    val id: String,
    val createdBy: String,
    val createdAt: Long,
    val members: MutableList<String> = mutableListOf(),
    val messages: MutableList<ChatMessage> = mutableListOf(),
    val lastRead: MutableMap<String, String> = mutableMapOf(),
) {
    val cid: String get() = "$type:$id"
}

/**
 * Chat service (the chat REST API the program's StreamChatApiKtor calls, at chatApiUrl = baseUrl/chat):
 * channels, messages, read marks and user names/images, for users signed with the chat token that
 * datasync api/v1/chat/token hands out. The channel of a report request ("messaging:{request id}")
 * has the clinic's and the center's members, and carries the request as channel_meta_data.
 */
fun Route.chatRoutes(backend: () -> Backend) {
    route("/chat") {
        // Query channels: {"filter_conditions": {"members": {"$in": [ids]}} or {"cid": cid}}.
        post("/channels") {
            val b = backend()
            val user = call.chatUser(b) ?: return@post
            val body = call.body()
            // Only a "cid" filter is read. Stream Chat evaluates filter_conditions with its
            // operators, such as members $in, and honours the request's sort. Here the members
            // list is ignored and the caller's own membership decides. Channels always come with
            // the most recent activity first.
            val filter = body["filter_conditions"] as? JsonObject ?: JsonObject(emptyMap())
            val cid = filter.string("cid")
            val limit = body.int("limit")
            call.respondJson(b.store.read { s ->
                val channels = s.chatChannels.values
                    .filter { user in it.members && (cid == null || it.cid == cid) }
                    .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
                    .let { if (limit != null) it.take(limit) else it }
                buildJsonObject {
                    put("channels", JsonArray(channels.map { s.channelResponse(it, user, null) }))
                    // "duration" is a fixed value here, whereas Stream Chat reports how long the
                    // request took.
                    put("duration", "1ms")
                }
            })
        }

        // Get (or create) a channel with its messages ({"messages": {"offset", "limit"}}: the newest, oldest first).
        post("/channels/{type}/{id}/query") {
            val b = backend()
            val user = call.chatUser(b) ?: return@post
            val page = call.body()["messages"] as? JsonObject
            val answer = b.store.write { s ->
                val channel = s.chatChannel(call.parameters["type"]!!, call.parameters["id"]!!, user, b.now())
                if (user !in channel.members) return@write null
                s.channelResponse(channel, user, page?.let { (it.int("offset") ?: 0) to (it.int("limit") ?: 100) })
            } ?: return@post call.respondError(HttpStatusCode.Forbidden, "Not a member of this channel")
            call.respondJson(answer)
        }

        // Send a message ({"message": {"id"?, "text"}}); resending an id already stored gives the stored message.
        post("/channels/{type}/{id}/message") {
            val b = backend()
            val user = call.chatUser(b) ?: return@post
            val message = call.body()["message"] as? JsonObject
                ?: return@post call.respondError(HttpStatusCode.BadRequest, "No message")
            val answer = b.store.write { s ->
                val channel = s.chatChannel(call.parameters["type"]!!, call.parameters["id"]!!, user, b.now())
                if (user !in channel.members) return@write null
                val id = message.string("id") ?: UUID.randomUUID().toString()
                val stored = channel.messages.firstOrNull { it.id == id }
                    ?: ChatMessage(id, user, message.string("text") ?: "", b.now(), b.now()).also {
                        channel.messages += it
                        channel.lastRead[user] = it.id
                    }
                buildJsonObject {
                    put("duration", "1ms")
                    put("message", s.messageJson(channel, stored))
                }
            } ?: return@post call.respondError(HttpStatusCode.Forbidden, "Not a member of this channel")
            call.respondJson(answer, HttpStatusCode.Created)
        }

        // The user has read the channel up to {"message_id": ...}.
        post("/channels/{type}/{id}/read") {
            val b = backend()
            val user = call.chatUser(b) ?: return@post
            val messageId = call.body().string("message_id")
            val done = b.store.write { s ->
                val channel = s.chatChannels["${call.parameters["type"]}:${call.parameters["id"]}"]
                    ?.takeIf { user in it.members && it.messages.any { m -> m.id == messageId } } ?: return@write false
                channel.lastRead[user] = messageId!!
                true
            }
            if (done) call.respondJson(buildJsonObject { put("duration", "1ms") })
            else call.respondError(HttpStatusCode.NotFound, "No such message in a channel of the user")
        }

        get("/messages/{id}") {
            val b = backend()
            val user = call.chatUser(b) ?: return@get
            val answer = b.store.read { s ->
                s.chatChannels.values.filter { user in it.members }.firstNotNullOfOrNull { c ->
                    c.messages.firstOrNull { it.id == call.parameters["id"] }?.let { s.messageJson(c, it) }
                }
            } ?: return@get call.respondError(HttpStatusCode.NotFound, "No such message")
            call.respondJson(buildJsonObject { put("duration", "1ms"); put("message", answer) })
        }

        // Deletes one of the user's own messages: hard=true removes it, otherwise it stays as deleted.
        delete("/messages/{id}") {
            val b = backend()
            val user = call.chatUser(b) ?: return@delete
            val hard = call.request.queryParameters["hard"] == "true"
            val answer = b.store.write { s ->
                val channel = s.chatChannels.values.firstOrNull { c -> c.messages.any { it.id == call.parameters["id"] } } ?: return@write null
                val message = channel.messages.first { it.id == call.parameters["id"] }
                if (message.userId != user) return@write JsonPrimitive("forbidden")
                if (hard) channel.messages.remove(message) else message.apply { deletedAt = b.now(); updatedAt = b.now() }
                s.messageJson(channel, message)
            }
            when (answer) {
                null -> call.respondError(HttpStatusCode.NotFound, "No such message")
                is JsonPrimitive -> call.respondError(HttpStatusCode.Forbidden, "Only the sender can delete a message")
                else -> call.respondJson(buildJsonObject { put("duration", "1ms"); put("message", answer) })
            }
        }

        // Partial update of the user's own name/image ({"users": [{"id", "set": {...}}]}).
        patch("/users") {
            val b = backend()
            val user = call.chatUser(b) ?: return@patch
            val updates = (call.body()["users"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            if (updates.any { it.string("id") != user }) return@patch call.respondError(HttpStatusCode.Forbidden, "Only the user's own profile")
            val answer = b.store.write { s ->
                updates.forEach { u ->
                    val profile = s.chatProfiles.getOrPut(user) { mutableMapOf() }
                    (u["set"] as? JsonObject)?.forEach { (k, v) -> if (k == "name" || k == "image") profile[k] = (v as JsonPrimitive).content }
                }
                buildJsonObject {
                    put("users", buildJsonObject { put(user, s.chatUserJson(user)) })
                    put("membership_deletion_task_id", "")
                }
            }
            call.respondJson(answer)
        }
    }
}

/** The chat user of a request: the one named in a valid chat token (Authorization: Bearer); otherwise 401. */
private suspend fun ApplicationCall.chatUser(b: Backend): String? {
    val token = request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")?.trim()
    val userId = token?.let { b.tokens.verify(it, b.now()) }?.string("user_id")?.takeIf { id -> b.store.read { it.user(id) != null } }
    if (userId == null) {
        response.header(HttpHeaders.WWWAuthenticate, "Bearer realm=\"chat\"")
        respondError(HttpStatusCode.Unauthorized, "Missing or invalid chat token")
    }
    return userId
}

private suspend fun ApplicationCall.body(): JsonObject =
    runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

/**
 * The channel [type]:[id], made on first use: the channel of a report request has the members of
 * the clinic that asked and of the center; any other starts with its creator.
 */
private fun State.chatChannel(type: String, id: String, user: String, now: Long): ChatChannel =
    chatChannels.getOrPut("$type:$id") {
        val request = reportRequests.firstOrNull { it.string("id") == id }
        val members = if (request == null) listOf(user) else
            (organizations.filter { it.id == request.string("organizationId") } .flatMap { o -> o.members.map { it.userId } } +
                telemedicineCenters.filter { it.id == request.string("telemedicineCenterId") }.flatMap { c -> c.members.map { it.userId } }).distinct()
        ChatChannel(type, id, user, now, members.toMutableList())
    }

private fun State.chatUserJson(id: String): JsonObject {
    val u = user(id)
    val profile = chatProfiles[id].orEmpty()
    return buildJsonObject {
        put("id", id)
        // banned, online and role are fixed values in this stub, whereas Stream Chat reports each
        // user's real ban state, presence and role.
        put("banned", false)
        put("online", false)
        put("role", "user")
        put("email", u?.email ?: "")
        put("display_name", profile["name"] ?: u?.name)
        put("image", profile["image"] ?: u?.picture)
    }
}

private fun State.messageJson(channel: ChatChannel, m: ChatMessage) = buildJsonObject {
    put("id", m.id)
    put("cid", channel.cid)
    put("text", if (m.deletedAt != null) "" else m.text)
    put("html", "")
    put("type", if (m.deletedAt != null) "deleted" else "regular")
    put("created_at", iso(m.createdAt))
    put("updated_at", iso(m.updatedAt))
    m.deletedAt?.let { put("deleted_at", iso(it)) }
    // Attachments, reactions, mentions and reply counts are always empty or zero here. Stream Chat
    // fills them from the message and its thread.
    put("attachments", JsonArray(emptyList()))
    put("latest_reactions", JsonArray(emptyList()))
    put("mentioned_users", JsonArray(emptyList()))
    put("deleted_reply_count", 0)
    put("reply_count", 0)
    put("silent", false)
    put("user", chatUserJson(m.userId))
}

/** StreamChatChannelResponse of [channel] for [user]; [page] = (offset, limit) counted from the newest message. */
private fun State.channelResponse(channel: ChatChannel, user: String, page: Pair<Int, Int>?): JsonObject {
    val messages = page?.let { (offset, limit) -> channel.messages.dropLast(offset).takeLast(limit) } ?: channel.messages.takeLast(1)
    val members = buildJsonArray {
        channel.members.forEach { id ->
            add(buildJsonObject {
                put("channel_role", if (id == channel.createdBy) "channel_moderator" else "channel_member")
                put("created_at", iso(channel.createdAt))
                put("updated_at", iso(channel.createdAt))
                put("notifications_muted", false)
                put("status", "member")
                put("user", chatUserJson(id))
            })
        }
    }
    val request = reportRequests.firstOrNull { it.string("id") == channel.id }
    return buildJsonObject {
        put("channel", buildJsonObject {
            put("cid", channel.cid)
            put("id", channel.id)
            put("type", channel.type)
            put("created_at", iso(channel.createdAt))
            put("updated_at", iso(channel.createdAt))
            put("created_by", chatUserJson(channel.createdBy))
            put("frozen", false)
            put("member_count", channel.members.size)
            channel.messages.lastOrNull()?.let { put("last_message_at", iso(it.createdAt)) }
            request?.let { put("name", it.string("telemedicineCenterName")); put("channel_meta_data", it) }
        })
        put("members", members)
        put("messages", JsonArray(messages.map { messageJson(channel, it) }))
        put("read", buildJsonArray {
            channel.members.forEach { id ->
                val lastRead = channel.lastRead[id]
                val readIndex = channel.messages.indexOfFirst { it.id == lastRead }
                add(buildJsonObject {
                    put("user", chatUserJson(id))
                    put("last_read_message_id", lastRead)
                    put("last_read", channel.messages.getOrNull(readIndex)?.let { iso(it.createdAt) })
                    put("unread_messages", channel.messages.drop(readIndex + 1).count { it.userId != id && it.deletedAt == null })
                })
            }
        })
    }
}
