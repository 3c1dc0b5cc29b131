/*
 * Converts the per-cardiologist reviews call's response body into Unit. It hands Ktor's body
 * conversion Unit's class, and Unit's Kotlin type when typeOf resolves it.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parsePerCardiologistReviewsUnitBody(response: HttpResponse): kotlin.Unit {
        // If the body reads as null, the cast below throws.
        return response.call.bodyNullable(
            TypeInfo(
                kotlin.Unit::class,
                // The Kotlin type is left out when it can't be resolved
                try {
                    typeOf<kotlin.Unit>()
                } catch (e: Throwable) {
                    null
                }
            )
        ) as kotlin.Unit
    }
