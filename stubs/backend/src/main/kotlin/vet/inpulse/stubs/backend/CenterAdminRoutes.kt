package vet.inpulse.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** An invitation of an e-mail address to join a telemedicine center as a cardiologist. */
@Serializable
data class CenterInvite(val id: String, val centerId: String, val email: String, val created: Long)

/**
 * incloud API (api/v2/telemedicine_centers/...): a telemedicine center's administration — its info and
 * logo, its cardiologists and their permission, invitations (sent by the center's admins, accepted or
 * declined by the invited user) and the clinics linked to it. Changes need an owner or admin of the center.
 */
fun Route.centerAdminRoutes(backend: () -> Backend) {
    route("/incloud/api/v2/telemedicine_centers") {
        get("/{center}/info") {
            val b = backend()
            val center = call.centerMember(b, admin = false) ?: return@get
            call.respondJson(buildJsonObject {
                put("telemedicineCenter", buildJsonObject {
                    put("id", center.id)
                    put("name", center.name)
                    put("imageUrl", center.imageUrl)
                    put("hasPremiumPrivileges", center.hasPremiumPrivileges)
                })
            })
        }

        // {"imageUrl": url or null}
        post("/{center}/edit_image") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@post
            val imageUrl = call.adminBody().string("imageUrl")
            b.store.write { s -> s.telemedicineCenters.replaceAll { if (it.id == center.id) it.copy(imageUrl = imageUrl) else it } }
            call.respondJson(JsonObject(emptyMap()))
        }

        get("/{center}/organizations") {
            val b = backend()
            val center = call.centerMember(b, admin = false) ?: return@get
            call.respondJson(b.store.read { s ->
                buildJsonObject {
                    put("organizations", JsonArray(s.organizations.filter { center.id in it.telemedicineCenterIds }.map {
                        buildJsonObject { put("id", it.id); put("name", it.name); put("imageUrl", it.imageUrl) }
                    }))
                }
            })
        }

        delete("/{center}/cardiologists/{user}/remove") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@delete
            val removed = b.store.write { s ->
                s.telemedicineCenters.first { it.id == center.id }.members.removeIf { it.userId == call.parameters["user"] }
            }
            if (removed) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", "CardiologistNotFound") }, HttpStatusCode.BadRequest)
        }

        // Permission ADMIN or USER; the center keeps at least one admin.
        get("/{center}/users/{user}/permission/{permission}") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            val role = when (call.parameters["permission"]) { "ADMIN" -> "admin"; "USER" -> "user"; else -> null }
            val error = b.store.write { s ->
                val members = s.telemedicineCenters.first { it.id == center.id }.members
                val index = members.indexOfFirst { it.userId == call.parameters["user"] }
                when {
                    role == null -> "InvalidPermission"
                    index < 0 -> "UserNotInTelemedicineCenter"
                    role == "user" && members.count { it.role != "user" } == 1 && members[index].role != "user" -> "LastAdmin"
                    else -> null.also { members[index] = members[index].copy(role = if (members[index].role == "owner" && role == "admin") "owner" else role) }
                }
            }
            if (error == null) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", error) }, HttpStatusCode.BadRequest)
        }

        get("/{center}/invites") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@get
            call.respondJson(b.store.read { s -> s.invitesJson(s.centerInvites.filter { it.centerId == center.id }) })
        }

        // {"email": ...}: a second invitation to the same address, or one to a member, is refused.
        post("/{center}/invites/send") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@post
            val email = call.adminBody().string("email")?.trim()?.lowercase()
                ?: return@post call.respondError(HttpStatusCode.BadRequest, "No e-mail")
            val sent = b.store.write { s ->
                val member = center.members.any { m -> s.user(m.userId)?.email.equals(email, ignoreCase = true) }
                if (member || s.centerInvites.any { it.centerId == center.id && it.email == email }) false
                else s.centerInvites.add(CenterInvite(UUID.randomUUID().toString(), center.id, email, b.now()))
            }
            if (sent) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", "AlreadyInvited") }, HttpStatusCode.Conflict)
        }

        delete("/{center}/invites/{invite}/remove") {
            val b = backend()
            val center = call.centerMember(b, admin = true) ?: return@delete
            val removed = b.store.write { s -> s.centerInvites.removeIf { it.id == call.parameters["invite"] && it.centerId == center.id } }
            if (removed) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", "InviteNotFound") }, HttpStatusCode.BadRequest)
        }

        // The signed-in user's own invitations.
        get("/invites") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondJson(b.store.read { s -> s.invitesJson(s.centerInvites.filter { it.email.equals(user.email, ignoreCase = true) }) })
        }

        post("/invites/{invite}/accept") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val error = b.store.write { s ->
                val invite = s.centerInvites.firstOrNull { it.id == call.parameters["invite"] && it.email.equals(user.email, ignoreCase = true) }
                    ?: return@write "InviteNotFound"
                s.centerInvites.remove(invite)
                val members = s.telemedicineCenters.first { it.id == invite.centerId }.members
                if (members.any { it.userId == user.id }) "AlreadyMember" else null.also { members += Member(user.id, "user") }
            }
            if (error == null) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", error) }, HttpStatusCode.Conflict)
        }

        delete("/invites/{invite}/remove") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@delete
            val removed = b.store.write { s ->
                s.centerInvites.removeIf { it.id == call.parameters["invite"] && it.email.equals(user.email, ignoreCase = true) }
            }
            if (removed) call.respondJson(JsonObject(emptyMap()))
            else call.respondJson(buildJsonObject { put("type", "InviteNotFound") }, HttpStatusCode.BadRequest)
        }
    }
}

/**
 * The center {center} if the signed-in user is one of its members ([admin]: its owner or an admin);
 * otherwise answers 403 and returns null.
 */
suspend fun ApplicationCall.centerMember(b: Backend, admin: Boolean): TelemedicineCenter? {
    val user = bearerUser(b) ?: return null
    val center = b.store.read { s ->
        s.centersOf(user.id).firstOrNull { (c, m) -> c.id == parameters["center"] && (!admin || m.role != "user") }?.first
    }
    if (center == null) respondError(HttpStatusCode.Forbidden, "No ${if (admin) "admin " else ""}access to telemedicine center ${parameters["center"]}")
    return center
}

private suspend fun ApplicationCall.adminBody(): JsonObject =
    runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

private fun State.invitesJson(invites: List<CenterInvite>) = buildJsonObject {
    put("invites", JsonArray(invites.map { i ->
        buildJsonObject {
            put("inviteId", i.id)
            put("invitedEmail", i.email)
            put("telemedicineCenterId", i.centerId)
            put("telemedicineCenterName", telemedicineCenters.firstOrNull { it.id == i.centerId }?.name ?: "")
            put("created", i.created)
        }
    }))
}
