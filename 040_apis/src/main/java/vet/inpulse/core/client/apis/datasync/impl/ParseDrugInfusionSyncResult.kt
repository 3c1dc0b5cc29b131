package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO

/**
 * Parses a HTTP response into a single [ApiSyncResult] object that holds an
 * [DrugInfusionDTO] object. 
 */
internal suspend inline fun parseDrugInfusionSyncResult(response: HttpResponse): ApiSyncResult<DrugInfusionDTO> =
    response.body()
