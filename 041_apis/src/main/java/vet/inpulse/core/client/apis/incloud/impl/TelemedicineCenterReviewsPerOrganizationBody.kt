/*
 * Decodes an HTTP response body into the per-organization reviews Success type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse

internal suspend fun HttpResponse.readReviewsPerOrganizationBody(): GetTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.Success {
    // The declared return type sets the type argument body() decodes into.
    return body()
}
