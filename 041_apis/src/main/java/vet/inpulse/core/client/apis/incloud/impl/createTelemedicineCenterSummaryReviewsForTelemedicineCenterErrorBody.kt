/*
 * Reads a failed summary-review response as Unit, so no error details are returned.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenterErrorBody(response: HttpResponse) =
    response.body<Unit>()
