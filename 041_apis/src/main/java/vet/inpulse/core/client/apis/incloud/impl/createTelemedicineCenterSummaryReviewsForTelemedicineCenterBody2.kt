package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

/**
 * Returns Unit; whatever the response carries is ignored here.
 */
suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenterBody2(response: HttpResponse) =
    response.body<Unit>()
