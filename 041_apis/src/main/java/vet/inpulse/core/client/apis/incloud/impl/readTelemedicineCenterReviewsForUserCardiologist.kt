/*
 * Decodes the response body into the Success variant of the user cardiologist reviews response.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.GetTelemedicineCenterReviewsForUserCardiologistResponse

/**
 * The status code is not inspected, and decoding errors from body() propagate to the caller.
 */
internal suspend fun readTelemedicineCenterReviewsForUserCardiologist(response: HttpResponse): GetTelemedicineCenterReviewsForUserCardiologistResponse.Success = response.body<GetTelemedicineCenterReviewsForUserCardiologistResponse.Success>()
