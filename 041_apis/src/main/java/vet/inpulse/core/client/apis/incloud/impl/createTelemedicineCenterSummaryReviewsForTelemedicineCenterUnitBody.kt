/*
 * Reads the body of a summary-review creation response as Unit, returning no data.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

suspend fun createTelemedicineCenterSummaryReviewsForTelemedicineCenterUnitBody(response: HttpResponse) =
    response.body<Unit>()
