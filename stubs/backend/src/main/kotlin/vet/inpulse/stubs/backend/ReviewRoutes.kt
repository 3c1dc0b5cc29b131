package vet.inpulse.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * A monthly review (statement) of the report requests, made by a "create" call: [kind] organization
 * (of clinic [ownerId]), summary, per_organization or per_cardiologist (of center [ownerId], for the
 * clinic or cardiologist [targetId]) or cardiologist (of user [ownerId]); [item] is the list item
 * the program reads, its reportUrl a PDF in object storage.
 */
@Serializable
data class Review(val kind: String, val ownerId: String, val targetId: String?, val year: Int, val month: Int, val item: JsonObject)

/**
 * incloud API (api/v2/...reviews/...): monthly reviews of the report requests (by request date, in
 * the server's time zone). A list is empty until a "create" for a month makes that month's review
 * (again) from the requests as they are then. A clinic's review needs an owner or admin of the
 * clinic, a center's one of the center; a cardiologist's own review only the user.
 */
fun Route.reviewRoutes(backend: () -> Backend) {
    route("/incloud/api/v2/organizations/{org}/reviews/for_organization") {
        // ?date_ref=year-month: only that month.
        get {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@get
            call.respondReviews(b, "organization", org.id)
        }
        get("/{year}/{month}/create") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@get
            val (year, month) = call.yearMonth() ?: return@get
            b.store.write { s ->
                val requests = s.requestsOf(year, month) { it.string("organizationId") == org.id }
                s.saveReview(b, Review("organization", org.id, null, year, month, JsonObject(emptyMap())), "${org.name} $month/$year", review(requests))
            }
            call.respondJson(JsonObject(emptyMap()))
        }
    }

    route("/incloud/api/v2/telemedicine_centers") {
        get("/{center}/reviews/summary/for_telemedicine_center") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            call.respondReviews(b, "summary", center.id)
        }
        // The center's requests per clinic (TelemedicineSummaryDTO).
        get("/{center}/reviews/summary/for_telemedicine_center/{year}/{month}/create") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            val (year, month) = call.yearMonth() ?: return@get
            b.store.write { s ->
                val requests = s.requestsOf(year, month) { it.string("telemedicineCenterId") == center.id }
                val summary = buildJsonObject {
                    put("organizations", JsonArray(requests.groupBy { it.string("organizationId") }.values.map { rs ->
                        buildJsonObject { put("organizationName", rs.first().string("organizationName") ?: ""); totals(rs) }
                    }))
                    totals(requests)
                }
                s.saveReview(b, Review("summary", center.id, null, year, month, JsonObject(emptyMap())), "${center.name} $month/$year", summary)
            }
            call.respondJson(JsonObject(emptyMap()))
        }

        get("/{center}/reviews/per_organization/for_telemedicine_center/{year}/{month}") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            val (year, month) = call.yearMonth() ?: return@get
            call.respondReviews(b, "per_organization", center.id, year to month)
        }
        // One review per clinic linked to the center or asking it for reports that month (?organization_id: only that one).
        get("/{center}/reviews/per_organization/for_telemedicine_center/{year}/{month}/create") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            call.createPerTarget(b, center, "per_organization", "organization", "OrganizationNotFound", "OrganizationNotPartTelemedicineCenter",
                known = { id -> organizations.any { it.id == id } }) { requests ->
                organizations.filter { o -> center.id in o.telemedicineCenterIds || requests.any { it.string("organizationId") == o.id } }.map { it.id to it.name }
            }
        }

        get("/{center}/reviews/per_cardiologist/for_telemedicine_center/{year}/{month}") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            val (year, month) = call.yearMonth() ?: return@get
            call.respondReviews(b, "per_cardiologist", center.id, year to month)
        }
        // One review per cardiologist of the center or holding one of its requests that month (?cardiologist_id: only that one).
        get("/{center}/reviews/per_cardiologist/for_telemedicine_center/{year}/{month}/create") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            call.createPerTarget(b, center, "per_cardiologist", "cardiologist", "CardiologistNotFound", "CardiologistNotPartTelemedicineCenter",
                known = { id -> user(id) != null }) { requests ->
                users.filter { u -> center.members.any { it.userId == u.id } || requests.any { it.string("cardiologistId") == u.id } }.map { it.id to it.name }
            }
        }

        // The signed-in cardiologist's own requests, in every center (items without reportData).
        get("/reviews/for_user_cardiologist") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondReviews(b, "cardiologist", user.id)
        }
        get("/reviews/for_user_cardiologist/{year}/{month}/create") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            val (year, month) = call.yearMonth() ?: return@get
            b.store.write { s ->
                val requests = s.requestsOf(year, month) { it.string("cardiologistId") == user.id }
                s.saveReview(b, Review("cardiologist", user.id, null, year, month, JsonObject(emptyMap())), "${user.name} $month/$year", review(requests), withData = false)
            }
            call.respondJson(JsonObject(emptyMap()))
        }
    }
}

/** The {year} and {month} of the path; otherwise answers 400 and returns null. */
private suspend fun ApplicationCall.yearMonth(): Pair<Int, Int>? {
    val year = parameters["year"]?.toIntOrNull()
    val month = parameters["month"]?.toIntOrNull()?.takeIf { it in 1..12 }
    val yearMonth = year?.let { y -> month?.let { y to it } }
    if (yearMonth == null) respondError(HttpStatusCode.BadRequest, "No such month")
    return yearMonth
}

/** {"reports": [...]}: the reviews of [kind] of [owner], of [month] or of the month in ?date_ref=year-month if any. */
private suspend fun ApplicationCall.respondReviews(b: Backend, kind: String, owner: String, month: Pair<Int, Int>? = null) {
    val dateRef = request.queryParameters["date_ref"]
    val ref = month ?: dateRef?.split("-")?.let { it.getOrNull(0)?.toIntOrNull() to it.getOrNull(1)?.toIntOrNull() }
    if (dateRef != null && (ref == null || ref.first == null || ref.second == null)) return respondError(HttpStatusCode.BadRequest, "date_ref is year-month")
    respondJson(buildJsonObject {
        put("reports", JsonArray(b.store.read { s ->
            s.reviews.filter { it.kind == kind && it.ownerId == owner && (ref == null || (it.year to it.month) == ref) }
                .sortedWith(compareBy({ it.year }, { it.month })).map { it.item }
        }))
    })
}

/**
 * Makes the month's review of [kind] of [center] for each clinic or cardiologist ([field]) that
 * [targets] gives (id to name) from the state and the month's requests, or only for ?{field}_id when
 * given; the endpoint error [notFound] or [notPart] when that one is not [known] or not a target.
 */
private suspend fun ApplicationCall.createPerTarget(
    b: Backend, center: TelemedicineCenter, kind: String, field: String, notFound: String, notPart: String,
    known: State.(String) -> Boolean, targets: State.(List<JsonObject>) -> List<Pair<String, String>>,
) {
    val (year, month) = yearMonth() ?: return
    val only = request.queryParameters["${field}_id"]
    val error = b.store.write { s ->
        val requests = s.requestsOf(year, month) { it.string("telemedicineCenterId") == center.id }
        val all = s.targets(requests)
        when {
            only != null && !s.known(only) -> notFound
            only != null && all.none { it.first == only } -> notPart
            else -> null.also {
                all.filter { only == null || it.first == only }.forEach { (id, name) ->
                    val item = buildJsonObject { put("${field}Id", id); put("${field}Name", name) }
                    s.saveReview(b, Review(kind, center.id, id, year, month, item), "${center.name} - $name $month/$year",
                        review(requests.filter { it.string("${field}Id") == id }))
                }
            }
        }
    }
    if (error == null) respondJson(JsonObject(emptyMap()))
    else respondJson(buildJsonObject { put("type", error) }, HttpStatusCode.BadRequest)
}

/** The report requests of the month (by request date) that [of] selects, oldest first. */
private fun State.requestsOf(year: Int, month: Int, of: (JsonObject) -> Boolean): List<JsonObject> =
    reportRequests.filter { r ->
        val date = Instant.ofEpochMilli(r.long("requestDate") ?: 0).atZone(ZoneId.systemDefault())
        date.year == year && date.monthValue == month && of(r)
    }.sortedBy { it.long("requestDate") }

/** TelemedicineReviewDTO of [requests]: an ExamPerCentralDTO for each, and the totals. */
private fun review(requests: List<JsonObject>) = buildJsonObject {
    put("exams", JsonArray(requests.map { r ->
        val info = r["ecgRecordInfo"] as? JsonObject
        buildJsonObject {
            put("date", dateFormat.format(Instant.ofEpochMilli(r.long("requestDate") ?: 0)))
            put("patientName", info?.string("patientName") ?: "")
            put("organizationId", r.string("organizationId"))
            put("organizationName", r.string("organizationName") ?: "")
            put("ownerName", info?.string("patientOwnerName"))
            put("responsible", info?.string("responsibleName"))
            put("cardiologist", r.string("cardiologistName"))
            put("status", r.status())
        }
    }))
    totals(requests)
}

private fun JsonObjectBuilder.totals(requests: List<JsonObject>) {
    put("totalReported", requests.count { it.status() == "REPORTED" })
    put("totalCanceled", requests.count { it.status() == "CANCELED" })
    put("totalWaiting", requests.count { it.status() == "WAITING" })
}

private fun JsonObject.status() = when {
    flag("isReported") -> "REPORTED"
    flag("isCanceled") -> "CANCELED"
    else -> "WAITING"
}

private val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault())

/**
 * Replaces the month's review of [review]'s kind, owner and target with [review] plus its PDF (made
 * from [data], stored in object storage), the time it was made (reportDate, epoch seconds) and, [withData],
 * [data] as reportData.
 */
private fun State.saveReview(b: Backend, review: Review, title: String, data: JsonObject, withData: Boolean = true) {
    val key = "reviews/${review.kind}/${review.ownerId}/${review.targetId ?: review.ownerId}/${review.year}-${review.month}.pdf"
    val pdf = textPdf(listOf(title, "") + data.lines())
    objects[key] = StoredObject(Base64.getEncoder().encodeToString(pdf), md5Hex(pdf), "application/pdf", b.now())
    val fields = mapOf<String, JsonElement>("reportUrl" to JsonPrimitive("${b.storageUrl}/$key"), "reportDate" to JsonPrimitive(b.now() / 1000))
    reviews.removeIf { it.kind == review.kind && it.ownerId == review.ownerId && it.targetId == review.targetId && it.year == review.year && it.month == review.month }
    reviews += review.copy(item = JsonObject(review.item + fields + if (withData) mapOf("reportData" to data) else emptyMap()))
}

/** The PDF's lines of a review or summary: the totals, then one line per exam or clinic. */
private fun JsonObject.lines(): List<String> {
    fun JsonElement.text(name: String) = ((this as JsonObject)[name] as? JsonPrimitive)?.contentOrNull ?: "-"
    return listOf("Reported ${text("totalReported")}, canceled ${text("totalCanceled")}, waiting ${text("totalWaiting")}", "") +
        (this["exams"] as? JsonArray).orEmpty().map { e ->
            listOf("date", "patientName", "ownerName", "responsible", "cardiologist", "status").joinToString("  ") { e.text(it) }
        } +
        (this["organizations"] as? JsonArray).orEmpty().map { o ->
            "${o.text("organizationName")}: reported ${o.text("totalReported")}, canceled ${o.text("totalCanceled")}, waiting ${o.text("totalWaiting")}"
        }
}

/** A plain PDF of [lines]: A4 pages of 50 lines in Helvetica (Latin-1 text). */
private fun textPdf(lines: List<String>): ByteArray {
    val pages = lines.chunked(50)
    val objects = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    pages.forEachIndexed { i, page ->
        val text = page.joinToString("\n", "BT /F1 10 Tf 14 TL 40 815 Td\n", "\nET") {
            "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '"
        }
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
        objects += "<< /Length ${text.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$text\nendstream"
    }
    // One byte per character in Latin-1, so the builder's length is the byte offset.
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
