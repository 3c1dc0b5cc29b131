/*
 * Deserializes an HTTP response body into the per-cardiologist reviews response type through
 * Ktor's body conversion. The TypeInfo pairs that class with its full Kotlin type, or with null
 * when typeOf throws, so the converter still has the class to work from.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse

internal suspend inline fun parsePerCardiologistReviewsErrorBody(response: HttpResponse): CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse {
        // A null body fails this non-null cast.
        return response.call.bodyNullable(
            TypeInfo(
                CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse::class,
                // The Kotlin type is left out when it can't be resolved
                try {
                    typeOf<CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse>()
                } catch (e: Throwable) {
                    null
                }
            )
        ) as CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
    }
