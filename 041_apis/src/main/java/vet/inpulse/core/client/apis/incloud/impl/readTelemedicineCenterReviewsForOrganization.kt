/*
 * Decodes the response body into the Success variant of the organization's telemedicine center
 * reviews response.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForOrganizationResponse

/**
 * The body is decoded as Success whatever the response status is, because no status check happens
 * here.
 */
internal suspend fun readTelemedicineCenterReviewsForOrganization(response: HttpResponse): GetTelemedicineCenterReviewsForOrganizationResponse.Success = response.body<GetTelemedicineCenterReviewsForOrganizationResponse.Success>()
