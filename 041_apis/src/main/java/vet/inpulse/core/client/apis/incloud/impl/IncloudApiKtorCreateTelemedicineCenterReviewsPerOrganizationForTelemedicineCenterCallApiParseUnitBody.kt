/*
 * Reads the per-organization reviews response body as Unit through Ktor's nullable body
 * conversion. The conversion is keyed on Unit's class and, if typeOf resolves it, Unit's Kotlin
 * type.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend inline fun parsePerOrganizationReviewsUnitBody(response: HttpResponse): kotlin.Unit {
        // A null result makes the cast below throw.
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
