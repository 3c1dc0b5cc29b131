/*
 * Decodes the body of a Ktor HTTP response from creating per-organization reviews for a
 * telemedicine center into its typed response.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse

/**
 * Suspends until the body is read and converted to the declared type.
 */
suspend fun createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterErrorBody(response: HttpResponse): CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse =
    response.body<CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse>()
