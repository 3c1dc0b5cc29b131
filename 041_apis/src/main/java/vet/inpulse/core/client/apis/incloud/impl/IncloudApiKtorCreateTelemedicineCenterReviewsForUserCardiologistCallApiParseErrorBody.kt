/*
 * Converts an HTTP response body into Unit through Ktor's body conversion. It describes the target
 * with Unit's class plus its full Kotlin type when typeOf succeeds.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parseCardiologistReviewsUserErrorBody(response: HttpResponse): kotlin.Unit {
        // A null body fails the non-null cast below with an exception.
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
