package vet.inpulse.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.toHttpDate
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.RoutingContext
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.toByteArray
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The entity tables the program syncs (datasync api/v2/orgs/{org}/{entity}/sync and .../retrieve/{id}). */
val syncedEntities = setOf(
    "establishments", "owners", "patients", "veterinarians", "anesthetic_records", "nibp_records",
    "ecg_records", "ecg_reports", "drug_infusions", "monitor_events", "nibp_results",
)

/**
 * One round of the program's incremental sync (ApiSyncRequest.V1 -> ApiSyncResult.V1) for one table:
 * uploads newer than the server's copy are stored and stamped with this round's sync time; older ones
 * are rejected and the server's copy is sent back; the answer carries what changed on the server
 * after the client's last sync point.
 */
fun syncRound(s: State, table: String, request: JsonObject, now: Long): JsonObject {
    val records = s.records.getOrPut(table) { mutableMapOf() }
    val lastSync = request["clientLastSyncTime"]?.jsonPrimitive?.longOrNull
    val idsAtLastSync = request.strings("clientIdsMatchingLastSyncTime")
    val notToDownload = request.strings("idsToNotDownload")
    val maxEntities = request["maxEntities"]?.jsonPrimitive?.intOrNull ?: 500
    val syncTime = maxOf(now, s.lastSyncTime + 1).also { s.lastSyncTime = it }

    val updated = mutableListOf<JsonElement>()
    val rejected = mutableListOf<String>()
    val failed = mutableListOf<JsonElement>()
    val uploaded = mutableSetOf<String>()
    val sendBack = mutableListOf<JsonObject>()
    for (element in (request["clientList"] as? JsonArray).orEmpty()) {
        val entity = element as? JsonObject
        val id = entity?.string("id")
        val lastModified = entity?.long("lastModified")
        if (entity == null || id == null || lastModified == null) {
            failed += buildJsonObject { put("id", id ?: ""); put("error", "Entity without id or lastModified") }
            continue
        }
        val current = records[id]
        if (current != null && (current["lastModified"]?.jsonPrimitive?.longOrNull ?: 0) > lastModified) {
            rejected += id
            sendBack += current
            continue
        }
        records[id] = JsonObject(entity + ("serverSyncTime" to JsonPrimitive(syncTime)))
        uploaded += id
        updated += buildJsonObject { put("id", id); put("serverSyncTime", syncTime) }
    }

    val changed = records.values
        .filter {
            val id = it.string("id")
            val time = it["serverSyncTime"]?.jsonPrimitive?.longOrNull ?: 0
            id !in uploaded && id !in notToDownload &&
                (lastSync == null || time > lastSync || (time == lastSync && id !in idsAtLastSync))
        }
        .sortedWith(compareBy({ it["serverSyncTime"]?.jsonPrimitive?.longOrNull }, { it.string("id") }))
    // The client takes its next sync point from its newest stamp, this round's uploads included, so
    // the answer to a round that stored uploads holds every change, not just a page.
    val downloads = (if (uploaded.isEmpty()) changed.take(maxEntities) else changed) + sendBack.filter { it !in changed }

    return buildJsonObject {
        put("type", "V1")
        put("syncTime", syncTime)
        put("downloadList", JsonArray(downloads))
        put("updateSyncTime", JsonArray(updated))
        put("rejected", JsonArray(rejected.map(::JsonPrimitive)))
        put("failedToSave", JsonArray(failed))
    }
}

private fun JsonObject.strings(name: String): Set<String> =
    (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty()

/** datasync (datasyncApiUrl + api/v1 and api/v2): record sync, org config, static data, chat token, uploads. */
fun Route.dataSyncRoutes(backend: () -> Backend) {
    route("/datasync/api/v2/orgs/{org}/{entity}") {
        post("/sync") {
            val b = backend()
            val (user, table) = call.orgTable(b) ?: return@post
            val request = runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                ?: return@post call.respondError(HttpStatusCode.BadRequest, "Body is not a sync request")
            call.respondJson(b.store.write { s -> syncRound(s, table, request, b.now()) })
        }
        get("/retrieve/{id}") {
            val b = backend()
            val (_, table) = call.orgTable(b) ?: return@get
            val entity = b.store.read { s -> s.records[table]?.get(call.parameters["id"]) }
                ?: return@get call.respondError(HttpStatusCode.NotFound, "No such entity")
            call.respondJson(entity)
        }
    }

    route("/datasync/api/v1") {
        // Map<OrgConfiguration, String?> of the organisation.
        get("/orgs/{org}/config") {
            val b = backend()
            call.bearerUser(b)?.let { user -> call.orgOf(b, user) } ?: return@get
            call.respondJson(b.store.read { s ->
                JsonObject(s.organizations.first { it.id == call.parameters["org"] }.config.mapValues { JsonPrimitive(it.value) })
            })
        }

        post("/static_data/{table}") {
            val b = backend()
            call.bearerUser(b) ?: return@post
            val data = b.store.read { it.staticData }
            val answer: JsonElement = when (call.parameters["table"]) {
                "db_versions" -> JsonObject(data.versions.mapValues { JsonPrimitive(it.value) })
                "species" -> data.species
                "breeds" -> data.breeds
                "drugs" -> data.drugs
                "drugs_classifications" -> data.drugsClassifications
                "drugs_combinations" -> data.drugsCombinations
                else -> return@post call.respondError(HttpStatusCode.NotFound, "No such static data")
            }
            call.respondJson(answer)
        }

        // The token the chat client signs in with, for the signed-in user (plain text: the program
        // reads the body as the token itself).
        get("/chat/token") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            val iat = b.now() / 1000
            call.respondText(b.tokens.sign(buildJsonObject {
                put("iss", b.issuer)
                put("sub", user.id)
                put("user_id", user.id)
                put("iat", iat)
                put("exp", iat + 24 * 3600)
            }))
        }

        post("/orgs/{org}/storage/upload_image") {
            upload(backend) { b, user -> call.orgOf(b, user)?.let { "organizations/${it.take(3)}/$it/images/" + imageName() } }
        }
        post("/orgs/{org}/storage/records/{record}/upload_data") {
            upload(backend) { b, user -> call.orgOf(b, user)?.let { "${call.orgRecordFolder(it)}/data" } }
        }
        post("/orgs/{org}/storage/records/{record}/ecg_reports/{report}/{kind}") {
            upload(backend) { b, user -> call.orgOf(b, user)?.let { call.reportFile(call.orgRecordFolder(it)) } }
        }
        post("/telemedicine_centers/{center}/storage/upload_image") {
            upload(backend) { b, user -> call.centerOf(b, user)?.let { "telemedicine_centers/${it.take(3)}/$it/images/" + imageName() } }
        }
        post("/telemedicine_centers/{center}/storage/records/{record}/ecg_reports/{report}/{kind}") {
            upload(backend) { b, user ->
                call.centerOf(b, user)?.let { c -> call.reportFile("telemedicine_centers/${c.take(3)}/$c/" + call.recordFolder()) }
            }
        }
        // Read back by the program at objectStorageUrl/users/{3 chars}/{user}/phrase_bank.json.
        post("/users/{user}/storage/upload_phrases") {
            upload(backend) { _, user ->
                user.id.takeIf { it == call.parameters["user"] }?.let { "users/${it.take(3)}/$it/phrase_bank.json" }
            }
        }
    }
}

/** Object-storage keys published for all clients from the bundled resources under /storage. */
val publishedFiles = listOf(
    // PPG calibration parameters per device type and firmware, read by RemotePpgParametersSynchronizer.
    "ppg_parameters.json",
    // Device firmware releases per channel and their binaries, read by ObjectStorageFirmwareGetter.
    "firmwares/stable.json",
    "firmwares/beta.json",
    "firmwares/inmonitor20-2.bin",
    "firmwares/inmonitor20-3.bin",
)

/** The MD5 of [bytes] in hex, as object storage gives it (ETag, hash). */
fun md5Hex(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

fun bundledObject(key: String, now: Long): StoredObject {
    val bytes = Backend::class.java.getResourceAsStream("/storage/$key")!!.readBytes()
    val md5 = md5Hex(bytes)
    val type = if (key.endsWith(".json")) "application/json" else "application/octet-stream"
    return StoredObject(Base64.getEncoder().encodeToString(bytes), md5, type, now)
}

/** Object storage (objectStorageUrl): files stored by the uploads, read with GET or HEAD. */
fun Route.storageRoutes(backend: () -> Backend) {
    route("/storage/{key...}") {
        get { call.respondObject(backend(), withBody = true) }
        head { call.respondObject(backend(), withBody = false) }
    }
}

private suspend fun ApplicationCall.respondObject(b: Backend, withBody: Boolean) {
    val key = parameters.getAll("key").orEmpty().joinToString("/")
    // A HEAD answer carries no body: the error body would be read as the start of the next answer.
    val stored = b.store.read { it.objects[key] }
        ?: return if (withBody) respondError(HttpStatusCode.NotFound, "No such object") else respond(HttpStatusCode.NotFound)
    val bytes = Base64.getDecoder().decode(stored.data)
    response.header(HttpHeaders.ETag, "\"${stored.md5}\"")
    response.header(HttpHeaders.LastModified, GMTDate(stored.lastModified).toHttpDate())
    if (withBody) {
        respondBytes(bytes, ContentType.parse(stored.contentType))
    } else {
        respond(object : OutgoingContent.NoContent() {
            override val contentLength: Long = bytes.size.toLong()
            override val contentType: ContentType = ContentType.parse(stored.contentType)
        })
    }
}

private fun imageName() = java.util.UUID.randomUUID().toString()

private fun ApplicationCall.recordFolder(): String = parameters["record"]!!.let { "records/${it.take(3)}/$it" }

private fun ApplicationCall.orgRecordFolder(org: String) = "organizations/${org.take(3)}/$org/" + recordFolder()

private fun ApplicationCall.reportFile(folder: String): String? = when (parameters["kind"]) {
    "upload_analysis" -> "$folder/ecg_reports/${parameters["report"]}/analysis.json"
    "upload_pdf" -> "$folder/ecg_reports/${parameters["report"]}/report.pdf"
    else -> null
}

/** The signed-in user and the "{org}/{entity}" table of a sync path the user may use, or null (answered). */
private suspend fun ApplicationCall.orgTable(b: Backend): Pair<User, String>? {
    val user = bearerUser(b) ?: return null
    val entity = parameters["entity"]
    if (entity !in syncedEntities) {
        respondError(HttpStatusCode.NotFound, "No such entity type")
        return null
    }
    val org = orgOf(b, user) ?: return null
    return user to "$org/$entity"
}

/** The {org} of the path if the user has an access to it; otherwise answers 403 and returns null. */
suspend fun ApplicationCall.orgOf(b: Backend, user: User): String? {
    val org = parameters["org"]
    if (b.store.read { s -> s.organizationsOf(user.id).none { it.first.id == org } }) {
        respondError(HttpStatusCode.Forbidden, "No access to organization $org")
        return null
    }
    return org
}

suspend fun ApplicationCall.centerOf(b: Backend, user: User): String? {
    val center = parameters["center"]
    if (b.store.read { s -> s.centersOf(user.id).none { it.first.id == center } }) {
        respondError(HttpStatusCode.Forbidden, "No access to telemedicine center $center")
        return null
    }
    return center
}

/**
 * Stores the "data" part of a multipart upload under the key [keyOf] gives (null: refused, already
 * answered, or refused here) and answers UploadDataResponse (url, timestamp, hash). The part's ETag header carries the
 * MD5 of the file in hex; a file that does not match it is refused.
 */
private suspend fun RoutingContext.upload(
    backend: () -> Backend,
    keyOf: suspend (Backend, User) -> String?,
) {
    val b = backend()
    val user = call.bearerUser(b) ?: return
    val key = keyOf(b, user)
    if (key == null) {
        if (!call.response.isCommitted) call.respondError(HttpStatusCode.Forbidden, "No such upload for this user")
        return
    }
    val boundary = call.request.contentType().parameter("boundary")
        ?: return call.respondError(HttpStatusCode.BadRequest, "Multipart body expected")
    val part = multipartParts(call.receiveChannel().toByteArray(), boundary).firstOrNull { it.name == "data" }
        ?: return call.respondError(HttpStatusCode.BadRequest, "No \"data\" part")
    val md5 = md5Hex(part.content)
    val expected = part.headers[HttpHeaders.ETag.lowercase()]?.trim('"', ' ')
    if (expected != null && !expected.equals(md5, ignoreCase = true)) {
        return call.respondError(HttpStatusCode.BadRequest, "File does not match its MD5 ($expected)")
    }
    val now = b.now()
    b.store.write { s ->
        s.objects[key] = StoredObject(Base64.getEncoder().encodeToString(part.content), md5,
            part.headers[HttpHeaders.ContentType.lowercase()] ?: "application/octet-stream", now)
    }
    call.respondJson(buildJsonObject {
        put("url", "${b.storageUrl}/$key")
        put("timestamp", now)
        put("hash", md5)
    })
}

private class Part(val headers: Map<String, String>, val content: ByteArray) {
    /** The form name, from the first Content-Disposition that has one. */
    val name: String? = headers["content-disposition"]?.let { Regex("""(?<![a-z])name="?([^";]+)"?""").find(it)?.groupValues?.get(1) }
}

/** Splits a multipart/form-data body into its parts (raw bytes, headers by lower-case name). */
private fun multipartParts(body: ByteArray, boundary: String): List<Part> {
    val delimiter = "--${boundary.trim('"')}".toByteArray()
    val parts = mutableListOf<Part>()
    var start = indexOf(body, delimiter, 0).takeIf { it >= 0 } ?: return parts
    while (true) {
        val afterDelimiter = start + delimiter.size
        if (body.size >= afterDelimiter + 2 && body[afterDelimiter] == '-'.code.toByte() && body[afterDelimiter + 1] == '-'.code.toByte()) break
        val headersStart = afterDelimiter + 2 // CRLF after the delimiter
        val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart).takeIf { it >= 0 } ?: break
        val next = indexOf(body, "\r\n".toByteArray() + delimiter, headersEnd + 4).takeIf { it >= 0 } ?: break
        val headers = mutableMapOf<String, String>()
        String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n").forEach { line ->
            val colon = line.indexOf(':')
            if (colon > 0) {
                val name = line.substring(0, colon).trim().lowercase()
                val value = line.substring(colon + 1).trim()
                // Several Content-Disposition lines: keep them all, the name may be in any of them.
                headers[name] = headers[name]?.let { "$it; $value" } ?: value
            }
        }
        parts += Part(headers, body.copyOfRange(headersEnd + 4, next))
        start = next + 2
    }
    return parts
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
