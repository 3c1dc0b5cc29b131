/*
 * Deserializes a response body into a list of cardiologist DTOs.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO

@Suppress("UNCHECKED_CAST")
internal suspend fun HttpResponse.parseCardiologistList(): List<IncloudCardiologistDTO> {
    // typeInfo keeps the element type, which erasure would otherwise drop.
    val javaType =
        typeInfo<List<IncloudCardiologistDTO>>()
    return call.bodyNullable(javaType) as List<IncloudCardiologistDTO>
}
