/*
 * Reads this error response's body as Unit, so no error detail is returned to callers.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

public suspend fun createTelemedicineCenterReviewsForOrganizationErrorBody(response: HttpResponse): Unit = response.body()
