/*
 * Sends a GET that links an organization to a telemedicine center, optionally with a code in the
 * path, and returns the response unparsed so the caller checks status and body.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.takeFrom
import kotlin.uuid.Uuid
import vet.inpulse.core.client.apis.impl.div

internal suspend fun IncloudApiKtor.linkTelemedicineCenterRequest(
    code: String?,
    organizationId: Uuid,
): HttpResponse {

    // A null code drops the final segment: code "AB1" gives …/link_telemedicine_center/AB1/, null
    // gives …/link_telemedicine_center/.
    val url = when (code) {
        is String -> apiUrl / "organizations/$organizationId/link_telemedicine_center/$code/"
        else -> apiUrl / "organizations/$organizationId/link_telemedicine_center/"
    }

    return client.prepareGet {
        // takeFrom replaces the request URL with the full built address, trailing slash included.
        this.url.takeFrom(url)
    }.execute()
}
