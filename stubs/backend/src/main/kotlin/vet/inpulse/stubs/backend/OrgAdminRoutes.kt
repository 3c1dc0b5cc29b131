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
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** An invitation of an e-mail address to join a clinic (organisation). */
@Serializable
data class OrgInvite(val id: String, val orgId: String, val email: String, val created: Long)

/**
 * incloud API (api/v2/organization[s]/...): a clinic's administration — info and logo, its users and
 * their permission (OWNER or USER), invitations, the addresses that get the reports by e-mail, and
 * unlinking a telemedicine center. Changes need an owner or admin of the clinic; a clinic keeps at
 * least one owner.
 */
fun Route.orgAdminRoutes(backend: () -> Backend) {
    route("/incloud/api/v2/organization/{org}") {
        get("/info") {
            val b = backend()
            val org = call.orgMember(b, admin = false) ?: return@get
            call.respondJson(buildJsonObject {
                put("organization", buildJsonObject { put("id", org.id); put("name", org.name); put("imageUrl", org.imageUrl) })
            })
        }
        post("/edit_image") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@post
            val imageUrl = call.orgBody().string("imageUrl")
            b.store.write { s -> s.organizations.replaceAll { if (it.id == org.id) it.copy(imageUrl = imageUrl) else it } }
            call.respondJson(JsonObject(emptyMap()))
        }
    }

    route("/incloud/api/v2/organizations") {
        get("/{org}/users/list") {
            val b = backend()
            val org = call.orgMember(b, admin = false) ?: return@get
            call.respondJson(b.store.read { s ->
                buildJsonObject {
                    put("users", JsonArray(org.members.mapNotNull { m ->
                        s.user(m.userId)?.let { u ->
                            buildJsonObject {
                                put("userId", u.id); put("name", u.name); put("email", u.email)
                                put("permission", if (m.role == "user") "USER" else "OWNER")
                            }
                        }
                    }))
                }
            })
        }
        get("/{org}/users/edit_permission/{user}/{permission}") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@get
            val role = when (call.parameters["permission"]) { "OWNER" -> "owner"; "USER" -> "user"; else -> null }
            call.orgChange(b, org) { members ->
                val index = members.indexOfFirst { it.userId == call.parameters["user"] }
                when {
                    role == null -> "InvalidPermission"
                    index < 0 -> "UserNotInOrganization"
                    role == "user" && members[index].role != "user" && members.count { it.role != "user" } == 1 -> "LastAdmin"
                    else -> null.also { members[index] = members[index].copy(role = role) }
                }
            }
        }
        delete("/{org}/users/remove/{user}") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@delete
            call.orgChange(b, org) { members ->
                val member = members.firstOrNull { it.userId == call.parameters["user"] }
                when {
                    member == null -> "UserNotInOrganization"
                    member.role != "user" && members.count { it.role != "user" } == 1 -> "LastAdmin"
                    else -> null.also { members.remove(member) }
                }
            }
        }

        get("/{org}/invites/list") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@get
            call.respondJson(b.store.read { s ->
                buildJsonObject {
                    put("invites", JsonArray(s.orgInvites.filter { it.orgId == org.id }.map { buildJsonObject { put("email", it.email); put("created", it.created) } }))
                }
            })
        }
        // {"email": ...}
        post("/{org}/invites/create") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@post
            val email = call.orgBody().string("email")?.trim()?.lowercase()
            call.orgChange(b, org) { members ->
                val s = this
                when {
                    email.isNullOrBlank() -> "EmailNotSpecified"
                    members.any { s.user(it.userId)?.email.equals(email, ignoreCase = true) } -> "AlreadyMember"
                    s.orgInvites.any { it.orgId == org.id && it.email == email } -> "AlreadyInvited"
                    else -> null.also { s.orgInvites += OrgInvite(UUID.randomUUID().toString(), org.id, email, b.now()) }
                }
            }
        }
        delete("/{org}/invite/remove/{email}") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@delete
            call.orgChange(b, org) { _ ->
                if (orgInvites.removeIf { it.orgId == org.id && it.email.equals(call.parameters["email"], ignoreCase = true) }) null else "InviteNotFound"
            }
        }

        // The signed-in user's own invitations, accepted or declined by id.
        get("/invites/list/") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondJson(b.store.read { s ->
                buildJsonObject {
                    put("invites", JsonArray(s.orgInvites.filter { it.email.equals(user.email, ignoreCase = true) }.map { i ->
                        buildJsonObject {
                            put("inviteId", i.id); put("organizationId", i.orgId)
                            put("organizationName", s.organizations.firstOrNull { it.id == i.orgId }?.name ?: "")
                            put("invitedEmail", i.email); put("created", i.created)
                        }
                    }))
                }
            })
        }
        post("/invites/accept/{invite}") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@post
            val error = b.store.write { s ->
                val invite = s.orgInvites.firstOrNull { it.id == call.parameters["invite"] && it.email.equals(user.email, ignoreCase = true) }
                    ?: return@write "InviteNotFound"
                s.orgInvites.remove(invite)
                val members = s.organizations.first { it.id == invite.orgId }.members
                if (members.any { it.userId == user.id }) "AlreadyMember" else null.also { members += Member(user.id, "user") }
            }
            call.respondOrgResult(error)
        }
        delete("/invites/remove/{invite}") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@delete
            val removed = b.store.write { s -> s.orgInvites.removeIf { it.id == call.parameters["invite"] && it.email.equals(user.email, ignoreCase = true) } }
            call.respondOrgResult(if (removed) null else "InviteNotFound")
        }

        // Addresses that get the clinic's reports by e-mail ({"email": ...}).
        get("/{org}/emails_report/list") {
            val b = backend()
            val org = call.orgMember(b, admin = false) ?: return@get
            call.respondJson(buildJsonObject {
                put("emails", JsonArray(b.store.read { it.reportEmails[org.id].orEmpty().map(::JsonPrimitive) }))
            })
        }
        post("/{org}/emails_report/add") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@post
            val email = call.orgBody().string("email")?.trim()?.lowercase()
            call.orgChange(b, org) { _ ->
                val emails = reportEmails.getOrPut(org.id) { mutableListOf() }
                when {
                    email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "InvalidEmail"
                    email in emails -> "AlreadyExists"
                    else -> null.also { emails += email }
                }
            }
        }
        delete("/{org}/emails_report/remove") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@delete
            val email = call.orgBody().string("email")?.trim()?.lowercase()
            call.orgChange(b, org) { _ ->
                when {
                    email.isNullOrBlank() -> "InvalidEmail"
                    reportEmails[org.id]?.remove(email) != true -> "EmailNotFound"
                    else -> null
                }
            }
        }

        get("/{org}/remove_link_telemedicine_center_from_organization/{center}") {
            val b = backend()
            val org = call.orgMember(b, admin = true) ?: return@get
            val removed = b.store.write { s -> s.organizations.first { it.id == org.id }.telemedicineCenterIds.remove(call.parameters["center"]) }
            if (removed) call.respondJson(JsonObject(emptyMap())) else call.respondError(HttpStatusCode.NotFound, "Center not linked")
        }
    }
}

/** The clinic {org} if the user is one of its members ([admin]: owner or admin); otherwise answers 403 and returns null. */
suspend fun ApplicationCall.orgMember(b: Backend, admin: Boolean): Organization? {
    val user = bearerUser(b) ?: return null
    val org = b.store.read { s ->
        s.organizationsOf(user.id).firstOrNull { (o, m) -> o.id == parameters["org"] && (!admin || m.role != "user") }?.first
    }
    if (org == null) respondError(HttpStatusCode.Forbidden, "No ${if (admin) "admin " else ""}access to organization ${parameters["org"]}")
    return org
}

private suspend fun ApplicationCall.orgBody(): JsonObject =
    runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

/** Runs [change] on the state with the clinic's members; it gives null when done or the endpoint error's name. */
private suspend fun ApplicationCall.orgChange(b: Backend, org: Organization, change: State.(MutableList<Member>) -> String?) =
    respondOrgResult(b.store.write { s -> s.change(s.organizations.first { it.id == org.id }.members) })

private suspend fun ApplicationCall.respondOrgResult(error: String?) =
    if (error == null) respondJson(JsonObject(emptyMap()))
    else respondJson(buildJsonObject { put("type", error) }, HttpStatusCode.Conflict)
