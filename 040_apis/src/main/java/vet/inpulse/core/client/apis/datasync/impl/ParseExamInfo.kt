/*
 * Deserializes a response body into an EcgRecordInfoDTO using Ktor's body() conversion.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private suspend fun HttpResponse.parseExamInfo(): EcgRecordInfoDTO {
    return this.body()
}
