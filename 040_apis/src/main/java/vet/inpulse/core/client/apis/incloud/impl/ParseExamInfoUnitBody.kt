package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo

/**
 * Reads the response body as [kotlin.Unit].
 */
internal suspend fun HttpResponse.parseExamInfoUnitBody() {
    val javaType = typeInfo<Unit>()
    // The conversion still runs, so reading the body completes before returning.
    call.bodyNullable(javaType) as kotlin.Unit
}
