package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import vet.inpulse.core.client.apis.incloud.IncloudExamDataInfoApiV1DTO

/** Reads the exam data info from the response body. */
internal suspend fun HttpResponse.parseExamInfo(): IncloudExamDataInfoApiV1DTO {
    val javaType =
        typeInfo<IncloudExamDataInfoApiV1DTO>()
    // The cast throws on a null body rather than returning null.
    return call.bodyNullable(javaType) as IncloudExamDataInfoApiV1DTO
}
