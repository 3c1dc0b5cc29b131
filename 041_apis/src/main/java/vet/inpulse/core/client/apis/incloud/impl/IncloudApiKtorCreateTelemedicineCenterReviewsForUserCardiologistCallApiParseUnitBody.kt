/*
 * Reads an HTTP response body as Unit through the call's nullable body conversion. It passes
 * Unit's class, and Unit's Kotlin type if typeOf can resolve it.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parseCardiologistReviewsUserUnitBody(response: HttpResponse): kotlin.Unit {
        // The cast throws when the conversion returns null instead of a body.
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
