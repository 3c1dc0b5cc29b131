package vet.inpulse.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * incloud API: creating a clinic (with the serial number of one of its devices; the creator becomes
 * its owner) and linking it to a telemedicine center by the center's referral code. The billing side
 * is a stand-in that has no paid account for anyone: there is never a payment customer, and the
 * calls that would open one or link with the paid INpulse central are refused (403).
 */
fun Route.orgCreationRoutes(backend: () -> Backend) {
    route("/incloud/api/v2") {
        // {"name", "serialNumber"}: a device serial (6 to 32 letters, digits or dashes) not used by another clinic.
        post("/organization/create") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val body = runCatching { json.parseToJsonElement(call.receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            val name = body.string("name")?.trim()
            val serial = body.string("serialNumber")?.trim()?.uppercase()
            val created = b.store.write { s ->
                if (name.isNullOrBlank() || serial == null || !Regex("[A-Z0-9-]{6,32}").matches(serial) || serial in s.deviceSerials) {
                    return@write null
                }
                Organization(UUID.randomUUID().toString(), name, members = mutableListOf(Member(user.id, "owner"))).also {
                    s.organizations += it
                    s.deviceSerials[serial] = it.id
                }
            }
            if (created == null) return@post call.respondJson(buildJsonObject { put("type", "DeviceNotValid") }, HttpStatusCode.BadRequest)
            call.respondJson(buildJsonObject {
                put("request", buildJsonObject { put("organizationId", created.id); put("name", created.name); put("serialNumber", serial) })
            })
        }

        route("/organizations/{org}") {
            // A clinic may be linked while it has no telemedicine center.
            get("/can_link_to_telemedicine") {
                val b = backend()
                val org = call.ownedOrg(b) ?: return@get
                call.respondJson(buildJsonObject {
                    put("request", buildJsonObject { put("organizationId", org.id); put("canLink", org.telemedicineCenterIds.isEmpty()) })
                })
            }
            // Without a code: the INpulse central, which needs a paid account (none here).
            get("/link_telemedicine_center/") {
                val b = backend()
                call.ownedOrg(b) ?: return@get
                call.respondJson(buildJsonObject { put("type", "MissingPaymentAccount") }, HttpStatusCode.PaymentRequired)
            }
            get("/link_telemedicine_center/{code}/") {
                val b = backend()
                val org = call.ownedOrg(b) ?: return@get
                call.linkByCode(b, org) { center -> buildJsonObject { put("organizationId", org.id); put("groupId", center) } }
            }
            get("/link_with_other_telemedicine_central/{code}") {
                val b = backend()
                val org = call.ownedOrg(b) ?: return@get
                call.linkByCode(b, org) { center ->
                    buildJsonObject { put("request", buildJsonObject { put("organizationId", org.id); put("groupId", center) }) }
                }
            }
            post("/create_asaas_and_link_with_telemedicine_central_inpulse") {
                val b = backend()
                call.ownedOrg(b) ?: return@post
                call.respondError(HttpStatusCode.Forbidden, "Billing: no paid account can be opened")
            }
            post("/create_asaas") {
                val b = backend()
                call.ownedOrg(b) ?: return@post
                call.respondError(HttpStatusCode.Forbidden, "Billing: no paid account can be opened")
            }
        }

        // {document}: the billing customer with this document; there is none.
        get("/organizations/{document}/check_asaas") {
            val b = backend()
            call.bearerUser(b) ?: return@get
            call.respondJson(buildJsonObject { put("request", null as String?) })
        }
    }
}

/** The clinic {org} if the user is its owner or admin; otherwise answers 403 and returns null. */
private suspend fun ApplicationCall.ownedOrg(b: Backend): Organization? {
    val user = bearerUser(b) ?: return null
    val org = b.store.read { s -> s.organizationsOf(user.id).firstOrNull { (o, m) -> o.id == parameters["org"] && m.role != "user" }?.first }
    if (org == null) respondError(HttpStatusCode.Forbidden, "No admin access to organization ${parameters["org"]}")
    return org
}

/** Links the clinic to the center whose referral code is {code} and answers [success] of the center id. */
private suspend fun ApplicationCall.linkByCode(b: Backend, org: Organization, success: (String) -> JsonObject) {
    val code = parameters["code"]?.trim()
    val result = b.store.write { s ->
        val center = s.telemedicineCenters.firstOrNull { it.referralCode != null && it.referralCode.equals(code, ignoreCase = true) }
            ?: return@write "InvalidReferenceCode"
        val linked = s.organizations.first { it.id == org.id }.telemedicineCenterIds
        if (center.id in linked) "AlreadyLinked" else center.also { linked += it.id }
    }
    when (result) {
        is TelemedicineCenter -> respondJson(success(result.id))
        else -> respondJson(buildJsonObject { put("type", result.toString()) }, HttpStatusCode.Conflict)
    }
}
