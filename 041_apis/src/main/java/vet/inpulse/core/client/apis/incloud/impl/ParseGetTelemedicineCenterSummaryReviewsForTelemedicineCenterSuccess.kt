/*
 * Decodes an HTTP response body into the success variant of the summary-reviews response type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse

/**
 * Suspends while the client's configured body transformation reads and converts the response
 * content.
 */
internal suspend fun HttpResponse.parseGetTelemedicineCenterSummaryReviewsForTelemedicineCenterSuccess() =
    call.body<GetTelemedicineCenterSummaryReviewsForTelemedicineCenterResponse.Success>()
