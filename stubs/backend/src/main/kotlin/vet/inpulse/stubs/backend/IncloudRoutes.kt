/*
 * Serves three read-only telemedicine calls for the bearer-token user, each reading the store
 * once. The center list and pending requests cover only the user's centers. Finished reports cover
 * only those whose cardiologistId is the user, within optional inclusive since and until bounds on
 * reportDate.
 */
package vet.inpulse.stubs.backend

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** incloud API (incloudApiUrl + api/v2/...): the telemedicine center calls of the center's home screen. */
fun Route.incloudRoutes(backend: () -> Backend) {
    route("/incloud/api/v2") {
        // GetMyTelemedicineCentersResponse.Success: the centers the user has an access to.
        get("/telemedicine_centers/user") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondJson(b.store.read { s ->
                buildJsonObject {
                    put("telemedicineCenters", buildJsonArray {
                        s.centersOf(user.id).forEach { (c, _) ->
                            add(buildJsonObject {
                                put("id", c.id)
                                put("name", c.name)
                                put("imageUrl", c.imageUrl)
                                put("hasPremiumPrivileges", c.hasPremiumPrivileges)
                            })
                        }
                    })
                }
            })
        }

        // Requests of the user's centers still waiting for a report (neither reported nor cancelled).
        get("/telemedicine_centers/report_requests/pending") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            call.respondJson(b.store.read { s ->
                val centers = s.centersOf(user.id).map { it.first.id }.toSet()
                JsonArray(s.reportRequests.filter {
                    it.string("telemedicineCenterId") in centers && !it.flag("isReported") && !it.flag("isCanceled")
                }.sortedBy { it.long("dueDate") })
            })
        }

        // The user's own reports, by report date within [since, until] when given.
        get("/telemedicine_centers/report_requests/finished") {
            val b = backend()
            val user = call.bearerUser(b) ?: return@get
            val since = call.request.queryParameters["since"]?.toLongOrNull()
            val until = call.request.queryParameters["until"]?.toLongOrNull()
            call.respondJson(b.store.read { s ->
                JsonArray(s.reportRequests.filter {
                    val date = it.long("reportDate")
                    it.flag("isReported") && it.string("cardiologistId") == user.id && date != null &&
                        (since == null || date >= since) && (until == null || date <= until)
                }.sortedByDescending { it.long("reportDate") })
            })
        }
    }
}
