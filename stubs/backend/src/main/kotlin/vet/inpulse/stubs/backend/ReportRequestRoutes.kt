package vet.inpulse.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * incloud API (incloudApiUrl + api/v2/...): remote ECG report requests. A clinic asks one of its linked
 * telemedicine centers for a report on a synced ECG record (organizations/{org}/...); the center's
 * cardiologists lock, unlock, cancel and report it (telemedicine_centers/{center}/...). A request is
 * kept as the IncloudTelemedicineReportRequestDTO the program reads, plus "organizationId".
 */
fun Route.reportRequestRoutes(backend: () -> Backend) {
    route("/incloud/api/v2/organizations/{org}") {
        // The telemedicine centers linked to the organisation (List<IncloudTelemedicineCenterDTO>).
        get("/telemedicine_centers") {
            val b = backend()
            val org = call.bearerUser(b)?.let { call.orgOf(b, it) } ?: return@get
            call.respondJson(b.store.read { s ->
                val linked = s.organizations.first { it.id == org }.telemedicineCenterIds
                JsonArray(s.telemedicineCenters.filter { it.id in linked }.map { it.dto() })
            })
        }

        // RequestRemoteReportDTO -> IncloudRequestRemoteReportResponse.Success or .Error.
        post("/request_report") {
            val b = backend()
            val org = call.bearerUser(b)?.let { call.orgOf(b, it) } ?: return@post
            val body = call.jsonBody() ?: return@post
            val recordId = body.string("recordId")
            val centerId = body.string("telemedicineCenterId")
            val urgent = body.flag("isUrgent")
            val now = b.now()
            val answer = b.store.write { s ->
                fun error(type: String) = buildJsonObject {
                    put("type", type); put("recordId", recordId); put("telemedicineCenterId", centerId)
                }
                val organization = s.organizations.first { it.id == org }
                val center = s.telemedicineCenters.firstOrNull { it.id == centerId }
                    ?: return@write error("TelemedicineCenterNotFound")
                if (center.id !in organization.telemedicineCenterIds) return@write error("TelemedicineCenterNotPartOfOrganization")
                val record = s.entity(org, "ecg_records", recordId)?.takeUnless { it.flag("deleted") }
                    ?: return@write error("RecordNotFound")
                val patient = s.entity(org, "patients", record.string("patientId")) ?: return@write error("RecordHasNoPatient")
                if (patient.int("speciesId") == null && patient.string("customSpecies").isNullOrBlank()) {
                    return@write error("RecordPatientHasNoSpecies")
                }
                val dataUrl = s.recordDataUrl(b, org, record) ?: return@write error("RecordDataUrlNotFound")
                if (s.reportRequests.any { it.recordId() == recordId && it.string("telemedicineCenterId") == centerId && !it.flag("isCanceled") }) {
                    return@write error("AlreadyRequested")
                }
                val request = buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("organizationId", org)
                    put("telemedicineCenterId", center.id)
                    put("telemedicineCenterName", center.name)
                    put("telemedicineCenterImageUrl", center.imageUrl)
                    put("cardiologistId", null as String?)
                    put("cardiologistName", null as String?)
                    put("cardiologistSignatureUrl", null as String?)
                    put("cardiologistProfessionalRegistration", null as String?)
                    put("chatRoomUrl", null as String?)
                    // An urgent request is due within a day, any other within three.
                    put("dueDate", now + (if (urgent) 1 else 3) * 24 * 3600 * 1000L)
                    put("urgent", urgent)
                    put("requestDate", now)
                    put("organizationName", organization.name)
                    put("isCanceled", false)
                    put("cancelReason", null as Int?)
                    put("cancelDate", null as Long?)
                    put("cancelComment", null as String?)
                    put("isReported", false)
                    put("reportUrl", null as String?)
                    put("reportComment", null as String?)
                    put("reportConclusion", null as String?)
                    put("reportDate", null as Long?)
                    put("isExamInIncloud", false)
                    put("serverSyncTime", now)
                    put("analysisUrl", null as String?)
                    put("ecgRecordInfo", s.recordInfo(org, record, patient, dataUrl))
                    put("isFavorite", false)
                }
                s.reportRequests += request
                buildJsonObject {
                    put("request", buildJsonObject {
                        put("type", "Requested")
                        put("id", request.string("id"))
                        put("recordType", "ECG_RECORD")
                        put("recordId", recordId)
                        put("telemedicineCenterId", center.id)
                        put("telemedicineCenterName", center.name)
                        put("requestDate", now)
                        put("isUrgent", urgent)
                        put("serverSyncTime", now)
                    })
                }
            }
            call.respondJson(answer, if (answer.containsKey("request")) HttpStatusCode.OK else HttpStatusCode.BadRequest)
        }

        // The organisation's requests changed since the given server sync time (the program's sync point).
        get("/report_requests") {
            val b = backend()
            val org = call.bearerUser(b)?.let { call.orgOf(b, it) } ?: return@get
            val since = call.request.queryParameters["since"]?.toLongOrNull()
            val until = call.request.queryParameters["until"]?.toLongOrNull()
            call.respondJson(b.store.read { s ->
                JsonArray(s.reportRequests.filter {
                    val time = it.long("serverSyncTime") ?: 0
                    it.string("organizationId") == org && (since == null || time >= since) && (until == null || time <= until)
                }.sortedBy { it.long("serverSyncTime") })
            })
        }

        get("/report_requests/{id}/get") {
            val b = backend()
            val org = call.bearerUser(b)?.let { call.orgOf(b, it) } ?: return@get
            val request = b.store.read { s -> s.reportRequests.firstOrNull { it.string("id") == call.parameters["id"] && it.string("organizationId") == org } }
                ?: return@get call.respondError(HttpStatusCode.NotFound, "No such report request")
            call.respondJson(request)
        }

        // The requesting clinic withdraws a request no cardiologist has taken yet.
        post("/report_requests/{id}/cancel") {
            val b = backend()
            val org = call.bearerUser(b)?.let { call.orgOf(b, it) } ?: return@post
            val body = call.jsonBody() ?: return@post
            call.cancelRequest(b, body, userId = null) { it.string("organizationId") == org }
        }
    }

    route("/incloud/api/v2/telemedicine_centers") {
        get("/{center}/cardiologists") {
            val b = backend()
            val center = call.bearerUser(b)?.let { call.centerOf(b, it) } ?: return@get
            call.respondJson(b.store.read { s ->
                JsonArray(s.telemedicineCenters.first { it.id == center }.members.mapNotNull { m ->
                    s.user(m.userId)?.let { u ->
                        buildJsonObject {
                            put("id", u.id)
                            put("name", u.name)
                            put("isAdmin", m.role != "user")
                            put("email", u.email)
                            put("signatureUrl", null as String?)
                        }
                    }
                })
            })
        }

        // A cardiologist takes a pending request (IncloudLockRemoteReportRequestError on refusal).
        get("/{center}/report_requests/{id}/lock") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            val center = call.centerOf(b, user) ?: return@get
            call.changeRequest(b, center) { _, request ->
                // A cancelled or reported request is no longer in the queue.
                if (request.flag("isCanceled") || request.flag("isReported")) return@changeRequest null
                when (request.string("cardiologistId")) {
                    user.id -> "AlreadyLocked"
                    null -> {
                        request.withChanges(b.now(), "cardiologistId" to JsonPrimitive(user.id), "cardiologistName" to JsonPrimitive(user.name))
                    }
                    else -> "LockedForOtherUser"
                }
            }
        }

        // The cardiologist who took the request gives it back ({"unlockReason": ...}).
        post("/{center}/report_requests/{id}/unlock") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val center = call.centerOf(b, user) ?: return@post
            val reason = call.jsonBody()?.string("unlockReason") ?: return@post
            call.changeRequest(b, center) { _, request ->
                when (request.string("cardiologistId")) {
                    null -> "AlreadyUnlocked"
                    user.id -> request.withChanges(
                        b.now(), "cardiologistId" to JsonNull, "cardiologistName" to JsonNull, "unlockReason" to JsonPrimitive(reason),
                    )
                    else -> "LockedForOtherUser"
                }
            }
        }

        // The center refuses a request ({"cancelReason": code, "cancelComment": ...}).
        post("/{center}/report_requests/{id}/cancel") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val center = call.centerOf(b, user) ?: return@post
            val body = call.jsonBody() ?: return@post
            call.cancelRequest(b, body, userId = user.id) { it.string("telemedicineCenterId") == center }
        }

        // IncloudSendReportDto.V1: the report of a request the sender has locked, its PDF already uploaded.
        post("/{center}/report_requests/{id}/send_report") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val center = call.centerOf(b, user) ?: return@post
            val body = call.jsonBody() ?: return@post
            call.changeRequest(b, center, notFound = "ReportRequestNotFound") { s, request ->
                val pdfUrl = body.string("pdfUrl")
                when {
                    request.flag("isCanceled") -> "ReportIsCanceled"
                    request.flag("isReported") -> "AlreadyReported"
                    request.string("cardiologistId") != user.id -> "AlreadyLockedByAnotherCardiologist"
                    pdfUrl == null || !pdfUrl.startsWith(b.storageUrl + "/") || pdfUrl.removePrefix(b.storageUrl + "/") !in s.objects -> "PdfNotFound"
                    else -> request.withChanges(
                        b.now(),
                        "cardiologistName" to JsonPrimitive(user.name),
                        "isReported" to JsonPrimitive(true),
                        "reportUrl" to JsonPrimitive(pdfUrl),
                        "analysisUrl" to (body["analysisUrl"] ?: JsonNull),
                        "reportComment" to (body["comments"] ?: JsonNull),
                        "reportConclusion" to (body["conclusion"] ?: JsonNull),
                        "reportDate" to (body["reportDate"] ?: JsonPrimitive(b.now())),
                        "reportMessage" to (body["reportMessage"] ?: JsonNull),
                    )
                }
            }
        }

        // Marks one of the user's own reports as favourite ({"isFavorite": ...}).
        post("/report_requests/{id}/favorite") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val favorite = (call.jsonBody() ?: return@post)["isFavorite"] as? JsonPrimitive
            val changed = b.store.write { s ->
                val index = s.reportRequests.indexOfFirst { it.string("id") == call.parameters["id"] && it.string("cardiologistId") == user.id }
                if (index >= 0) s.reportRequests[index] = JsonObject(s.reportRequests[index] + ("isFavorite" to JsonPrimitive(favorite?.booleanOrNull == true)))
                index >= 0
            }
            if (changed) call.respondJson(JsonObject(emptyMap())) else call.respondError(HttpStatusCode.NotFound, "No such report")
        }
    }
}

private fun TelemedicineCenter.dto() = buildJsonObject {
    put("id", id)
    put("name", name)
    put("imageUrl", imageUrl)
    put("hasPremiumPrivileges", hasPremiumPrivileges)
}

private fun State.entity(org: String, table: String, id: String?): JsonObject? = id?.let { records["$org/$table"]?.get(it) }

/**
 * Where the record's acquired data is: its dataUrl, or the file uploaded for it (the program uploads
 * the data after the record and does not send the record again for the url).
 */
private fun State.recordDataUrl(b: Backend, org: String, record: JsonObject): String? =
    record.string("dataUrl")?.takeIf { it.isNotBlank() }
        ?: record.string("id")?.let { id -> "organizations/${org.take(3)}/$org/records/${id.take(3)}/$id/data" }
            ?.takeIf { it in objects }?.let { "${b.storageUrl}/$it" }

/** EcgRecordInfoDTO.V1 of a synced record, with the names of its patient, owner, clinic and vets. */
private fun State.recordInfo(org: String, record: JsonObject, patient: JsonObject, dataUrl: String): JsonObject {
    val establishment = entity(org, "establishments", record.string("establishmentId"))
    val owner = entity(org, "owners", patient.string("ownerId"))
    return buildJsonObject {
        put("type", "V1")
        put("id", record.string("id"))
        put("organizationId", org)
        put("recordStart", record.long("recordStart"))
        put("drugs", record.string("drugs"))
        put("comments", record.string("comments"))
        put("refCode", record.string("refCode"))
        put("dataUrl", dataUrl)
        put("establishmentId", record.string("establishmentId"))
        put("establishmentName", establishment?.string("name"))
        put("establishmentLogoUrl", establishment?.string("logoUrl"))
        put("establishmentLegalName", establishment?.string("legalName"))
        put("establishmentAddress", establishment?.string("address"))
        put("responsibleId", record.string("responsibleId"))
        put("responsibleName", entity(org, "veterinarians", record.string("responsibleId"))?.string("name"))
        put("patientId", patient.string("id"))
        put("patientName", patient.string("name"))
        put("patientGender", patient.int("genderId"))
        put("patientSpeciesId", patient.int("speciesId"))
        put("patientCustomSpecies", patient.string("customSpecies"))
        put("patientBreedId", patient.int("breedId"))
        put("patientCustomBreed", patient.string("customBreed"))
        put("patientWeight", (patient["weight"] as? JsonPrimitive)?.content?.toFloatOrNull())
        put("patientBirthdate", patient.long("birthDate"))
        put("patientOwnerName", owner?.string("name") ?: patient.string("ownerName"))
        put("recordMetadata", record.string("metadata"))
        put("requestorId", record.string("requestorId"))
        put("requestorName", entity(org, "veterinarians", record.string("requestorId"))?.string("name"))
    }
}

private fun JsonObject.recordId() = (this["ecgRecordInfo"] as? JsonObject)?.string("id")

/** The request with every change stamped with a new server sync time (the clinic's sync picks it up). */
private fun JsonObject.withChanges(now: Long, vararg changes: Pair<String, JsonElement>) =
    JsonObject(this + changes + ("serverSyncTime" to JsonPrimitive(now)))

private suspend fun ApplicationCall.jsonBody(): JsonObject? =
    runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()
        ?: null.also { respondError(HttpStatusCode.BadRequest, "JSON object expected") }

/**
 * Applies [change] to the request {id} of [center]: it answers the request with its changes, the
 * name of the endpoint error (sent with 409 as {"type": name}), or null when the request cannot take
 * the call. An unknown request is 404, or the endpoint error [notFound] when the call has one.
 */
private suspend fun ApplicationCall.changeRequest(
    b: Backend,
    center: String,
    notFound: String? = null,
    change: (State, JsonObject) -> Any?,
) {
    val result = b.store.write { s ->
        val index = s.reportRequests.indexOfFirst { it.string("id") == parameters["id"] && it.string("telemedicineCenterId") == center }
        if (index < 0) return@write null
        change(s, s.reportRequests[index]).also { if (it is JsonObject) s.reportRequests[index] = it }
    }
    when (result) {
        null -> if (notFound == null) respondError(HttpStatusCode.NotFound, "No such report request")
            else respondJson(buildJsonObject { put("type", notFound) }, HttpStatusCode.BadRequest)
        is String -> respondJson(buildJsonObject { put("type", result) }, HttpStatusCode.Conflict)
        else -> respondJson(JsonObject(emptyMap()))
    }
}

/**
 * Cancels a request that [owns] selects, by the center ([userId] = the cardiologist) or the clinic (null).
 * Refused when already cancelled or reported, when it lacks a reason or comment, or when another
 * cardiologist has taken it (the clinic can only withdraw a request nobody has taken).
 */
private suspend fun ApplicationCall.cancelRequest(b: Backend, body: JsonObject, userId: String?, owns: (JsonObject) -> Boolean) {
    val reason = body.int("cancelReason")
    val comment = body.string("cancelComment")
    val result = b.store.write { s ->
        val index = s.reportRequests.indexOfFirst { it.string("id") == parameters["id"] && owns(it) }
        if (index < 0) return@write null
        val request = s.reportRequests[index]
        val holder = request.string("cardiologistId")
        when {
            request.flag("isCanceled") || request.flag("isReported") -> "AlreadyCanceled"
            reason == null -> "CancelReasonNotSpecified"
            userId != null && comment.isNullOrBlank() -> "CancelCommentNotSpecified"
            holder != null && holder != userId -> "AlreadyLockedByAnotherCardiologist"
            else -> {
                s.reportRequests[index] = request.withChanges(
                    b.now(),
                    "isCanceled" to JsonPrimitive(true),
                    "cancelReason" to JsonPrimitive(reason),
                    "cancelComment" to JsonPrimitive(comment ?: ""),
                    "cancelDate" to JsonPrimitive(b.now()),
                )
                ""
            }
        }
    }
    when (result) {
        null -> respondError(HttpStatusCode.NotFound, "No such report request")
        "" -> respondJson(JsonObject(emptyMap()))
        else -> respondJson(buildJsonObject { put("type", result) }, HttpStatusCode.Conflict)
    }
}
