package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.AnestheticRecordDTO

/**
 * Parses a HTTP response into a single [ApiSyncResult] object that holds an
 * [AnestheticRecordDTO] object. 
 */
internal suspend inline fun parseAnestheticRecordSyncResult(response: HttpResponse): ApiSyncResult<AnestheticRecordDTO> =
    response.body()
