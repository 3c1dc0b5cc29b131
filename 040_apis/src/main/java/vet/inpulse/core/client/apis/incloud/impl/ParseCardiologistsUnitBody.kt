/*
 * Runs the response body through Ktor deserialization, keeping no result.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo

/**
 * Reads the response body as [kotlin.Unit].
 */
internal suspend fun HttpResponse.parseCardiologistsUnitBody() {
    val javaType = typeInfo<Unit>()
    // Only the read matters; the value is dropped.
    call.bodyNullable(javaType) as kotlin.Unit
}
