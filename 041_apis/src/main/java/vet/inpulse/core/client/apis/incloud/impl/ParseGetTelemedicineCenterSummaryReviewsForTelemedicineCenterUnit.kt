/*
 * Reads a summary-reviews response body when no payload is expected.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

/**
 * Asking for Unit makes the client discard the body content.
 */
internal suspend fun HttpResponse.parseGetTelemedicineCenterSummaryReviewsForTelemedicineCenterUnit() =
    call.body<Unit>()
