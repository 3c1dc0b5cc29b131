/*
 * Deserializes the response body into a list of telemedicine report request DTOs through the Ktor
 * client's body conversion.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal suspend fun parseReportRequestsListBody(
    response: HttpResponse,
): List<IncloudTelemedicineReportRequestDTO> = response.body()
