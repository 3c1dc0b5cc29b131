/*
 * Private to this file, it suspends while Ktor deserializes a response body into ApiSyncResult of
 * PatientDTO.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.PatientDTO

private suspend fun HttpResponse.syncPatientsResult() = body<ApiSyncResult<PatientDTO>>()
